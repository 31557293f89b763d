package ir.aaap.messengercore;

/**
 * Receives the outcome of an asynchronous core call: the loaded value or the exception.
 */
public interface LoadListener<T> {
    void onDidLoad(T result);

    void onError(Exception e);
}
