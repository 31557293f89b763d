package ir.aaap.messengercore.network;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Sends one JSON method call to the messenger-style API at the url given by {@link #init} and
 * hands the reply text to a listener. How the envelope is built, sent and read is left to the
 * implementation; this class keeps the url, the call ids and the retries.
 */
public abstract class Network {

    public interface ResponseListener {
        /** The reply as JSON text with the result under "data". */
        void onResponse(String result);

        void onError(Exception error);
    }

    public interface NetworkErrorListener {
        /** A call failed on the transport after all retries. */
        void onNetworkError(String method, Exception error);
    }

    protected volatile String messengerUrl;
    protected NetworkErrorListener networkErrorListener;

    private final AtomicInteger lastCallId = new AtomicInteger();
    private final Map<Integer, Disposable> calls = new ConcurrentHashMap<>();

    public void init(String url) {
        messengerUrl = url;
    }

    public void setMessengerUrl(String url) {
        messengerUrl = url;
    }

    public void setNetworkErrorListener(NetworkErrorListener networkErrorListener) {
        this.networkErrorListener = networkErrorListener;
    }

    /** Builds the request body for one call. */
    protected abstract JSONObject getJsonInput(boolean useDecryptException, boolean isHeliumMessage, String auth, String method, JSONObject userInput);

    /** Sends a built request body to the api url. */
    protected abstract Observable<Response<ResponseBody>> getSendObservable(boolean isHeliumMessage, boolean useDecrypt, String api, String method, JSONObject jsonInput) throws IOException;

    /**
     * Checks the reply's status and returns its text with the result readable under "data";
     * throws when the status is not OK.
     */
    protected abstract String readResult(String auth, String responseText) throws Exception;

    /**
     * Sends method with input for auth. Transport failures are retried as retryObject says;
     * the listener gets exactly one callback unless the call is cancelled. Returns the call id.
     */
    public int sendV5OrV6(String auth, String method, JSONObject input, RetryObject retryObject, ResponseListener listener) {
        int callId = lastCallId.incrementAndGet();
        RetryObject retry = retryObject != null ? retryObject : RetryObject.getDefaultRetry();
        Observable<Response<ResponseBody>> observable;
        try {
            observable = getSendObservable(false, true, messengerUrl, method, getJsonInput(false, false, auth, method, input));
        } catch (Exception e) {
            onCallFailed(method, e, listener);
            return callId;
        }
        AtomicInteger attempts = new AtomicInteger();
        Disposable disposable = observable
                .retryWhen(errors -> errors.flatMap(error -> {
                    if (error instanceof IOException && attempts.incrementAndGet() <= retry.maxRetries) {
                        return Observable.timer(retry.delayMillis, TimeUnit.MILLISECONDS);
                    }
                    return Observable.error(error);
                }))
                .subscribe(response -> {
                    calls.remove(callId);
                    if (!response.isSuccessful() || response.body() == null) {
                        onCallFailed(method, new IOException("HTTP " + response.code()), listener);
                        return;
                    }
                    String result;
                    try {
                        result = readResult(auth, response.body().string());
                    } catch (Exception e) {
                        if (listener != null) listener.onError(e);
                        return;
                    }
                    if (listener != null) listener.onResponse(result);
                }, error -> {
                    calls.remove(callId);
                    onCallFailed(method, error instanceof Exception ? (Exception) error : new Exception(error), listener);
                });
        if (!disposable.isDisposed()) {
            calls.put(callId, disposable);
        }
        return callId;
    }

    public void cancelCall(int callId) {
        Disposable disposable = calls.remove(callId);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void onCallFailed(String method, Exception error, ResponseListener listener) {
        if (networkErrorListener != null && error instanceof IOException) {
            networkErrorListener.onNetworkError(method, error);
        }
        if (listener != null) listener.onError(error);
    }
}
