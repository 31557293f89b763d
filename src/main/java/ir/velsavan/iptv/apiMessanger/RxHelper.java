package ir.velsavan.iptv.apiMessanger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ir.velsavan.iptv.logger.MyLog;
import retrofit2.HttpException;

/**
 * The Rx steps every API call shares: where it runs, and how a failed transport is tried again.
 * Only transport failures (IOException, HTTP error codes) are retried; an offline device is not.
 */
public class RxHelper {

    /** Delays, in seconds, before each repeat of addRegularRetryAndDelay. */
    private static final int[] REGULAR_DELAYS = {1, 2, 4};

    /** Runs the call on the io scheduler and delivers its result on the main thread. */
    public <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Repeats a failed call up to three times, 1, 2 and 4 seconds after each failure. */
    public <T> ObservableTransformer<T, T> addRegularRetryAndDelay() {
        return addRetryAndDelay("Api", REGULAR_DELAYS);
    }

    /** Repeats a failed call count times, delaySeconds after each failure. */
    public <T> ObservableTransformer<T, T> addRetryAndDelay(int count, int delaySeconds) {
        int[] periods = new int[Math.max(count, 0)];
        java.util.Arrays.fill(periods, delaySeconds);
        return addRetryAndDelay("Api", periods);
    }

    /**
     * Repeats a failed call once per entry of periodSeconds, waiting that entry's seconds before the
     * repeat; the last failure is passed on. tag names the call in the log.
     */
    public <T> ObservableTransformer<T, T> addRetryAndDelay(String tag, int[] periodSeconds) {
        return upstream -> upstream.retryWhen(errors -> {
            int[] attempt = {0};
            return errors.flatMap(error -> {
                if (!isRetryable(error) || attempt[0] >= periodSeconds.length) {
                    return Observable.error(error);
                }
                int delay = periodSeconds[attempt[0]++];
                MyLog.e(tag, "retry " + attempt[0] + " in " + delay + " s after " + error);
                return Observable.timer(delay, TimeUnit.SECONDS);
            });
        });
    }

    private static boolean isRetryable(Throwable error) {
        if (error instanceof NoInternetException) {
            return false;
        }
        return error instanceof IOException || error instanceof HttpException;
    }
}
