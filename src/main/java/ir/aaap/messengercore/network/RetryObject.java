package ir.aaap.messengercore.network;

/**
 * How often and how long apart a failed request is sent again.
 */
public class RetryObject {

    public final int maxRetries;
    public final long delayMillis;

    public RetryObject(int maxRetries, long delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
    }

    /** Two more attempts, one second apart. */
    public static RetryObject getDefaultRetry() {
        return new RetryObject(2, 1000);
    }
}
