package ir.velsavan.iptv.apiMessanger;

import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;
import ir.velsavan.iptv.model.MessangerOutput;

/**
 * Rx steps for messenger API calls made outside the screens (background work).
 */
public class ApiTransformers {

    /** Runs the call and its result handling on the io scheduler. */
    public <T> ObservableTransformer<T, T> schedulersTransformer() {
        return upstream -> upstream
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    /**
     * Keeps a result only when the status is OK: a reply with any other status reaches the caller
     * with no data, so callers need to check data alone.
     */
    public <T> ObservableTransformer<T, T> outputTransformer() {
        return upstream -> upstream.map(item -> {
            if (item instanceof MessangerOutput) {
                MessangerOutput<?> output = (MessangerOutput<?>) item;
                if (output.status != MessangerOutput.EnumStatus.OK) {
                    output.data = null;
                    output.data_enc = null;
                }
            }
            return item;
        });
    }
}
