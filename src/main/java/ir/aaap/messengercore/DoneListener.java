package ir.aaap.messengercore;

/**
 * Told once when a step has finished, with its result.
 */
public interface DoneListener<T> {
    void onDone(T result);
}
