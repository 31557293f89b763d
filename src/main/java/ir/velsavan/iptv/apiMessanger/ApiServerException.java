package ir.velsavan.iptv.apiMessanger;

import ir.velsavan.iptv.model.MessangerOutput;

/**
 * The server answered with a status other than OK (or with no usable result).
 */
public class ApiServerException extends Exception {

    public final MessangerOutput.EnumStatus status;
    public final MessangerOutput.EnumStatusDet status_det;

    public ApiServerException(MessangerOutput.EnumStatus status, MessangerOutput.EnumStatusDet status_det) {
        super("status: " + status + " status_det: " + status_det);
        this.status = status;
        this.status_det = status_det;
    }

    public ApiServerException(String message) {
        super(message);
        this.status = null;
        this.status_det = null;
    }
}
