package ir.velsavan.iptv.messangerUploaderV2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per account, the messenger profile photos being uploaded, keyed by the random id the upload
 * was given.
 */
public class MessengerDraftManagerV2 {

    /** One profile photo upload; hasError is set when it failed. */
    public static class SendingProfilePhoto {
        public boolean hasError;
    }

    private static final MessengerDraftManagerV2[] instances = new MessengerDraftManagerV2[3];

    public final ConcurrentHashMap<Integer, SendingProfilePhoto> sendingProfilePhotoMap = new ConcurrentHashMap<>();

    public static synchronized MessengerDraftManagerV2 getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessengerDraftManagerV2();
        }
        return instances[account];
    }
}
