package ir.velsavan.iptv.insta;

import java.util.concurrent.ConcurrentHashMap;

/** Per account, the profile photos being uploaded, keyed by the random id the upload was given. */
public class InstaDraftManager {

    /** One profile photo upload; hasError is set when it failed. */
    public static class SendingProfilePhoto {
        public boolean hasError;
    }

    private static final InstaDraftManager[] instances = new InstaDraftManager[3];

    public final ConcurrentHashMap<Integer, SendingProfilePhoto> sendingProfilePhotoMap = new ConcurrentHashMap<>();

    public static synchronized InstaDraftManager getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new InstaDraftManager();
        }
        return instances[account];
    }
}
