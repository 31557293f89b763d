package ir.velsavan.iptv.apiMessanger;

import java.io.IOException;

/**
 * A request failed while the device has no network connection.
 */
public class NoInternetException extends IOException {

    public NoInternetException(String message) {
        super(message);
    }
}
