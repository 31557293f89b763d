package ir.velsavan.iptv.insta;

import org.melriria.messenger.NotificationCenter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per account, the social profile photos being uploaded, keyed by the random id the upload was
 * given. Each step is told to the screens: myInstaUploadProfilePhotoProgressView when it is sent,
 * myInstaUploadProfileRefreshView when it failed (hasError, until retried) and
 * myInstaUploadProfileDone when it is done.
 */
public class InstaDraftManager {

    /** One profile photo upload; hasError is set when it failed. */
    public static class SendingProfilePhoto {
        public boolean hasError;
        Runnable send;
    }

    private static final InstaDraftManager[] instances = new InstaDraftManager[3];

    public final ConcurrentHashMap<Integer, SendingProfilePhoto> sendingProfilePhotoMap = new ConcurrentHashMap<>();
    private final int currentAccount;

    public static synchronized InstaDraftManager getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new InstaDraftManager(account);
        }
        return instances[account];
    }

    private InstaDraftManager(int account) {
        currentAccount = account;
    }

    /** Keeps the upload under rnd and runs send, which reports back through onSent or onFailed. */
    public void send(int rnd, Runnable send) {
        SendingProfilePhoto sending = sendingProfilePhotoMap.computeIfAbsent(rnd, k -> new SendingProfilePhoto());
        sending.send = send;
        sending.hasError = false;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.myInstaUploadProfilePhotoProgressView, rnd);
        send.run();
    }

    /** Sends a failed upload again. */
    public void retry(int rnd) {
        SendingProfilePhoto sending = sendingProfilePhotoMap.get(rnd);
        if (sending != null && sending.hasError) {
            send(rnd, sending.send);
        }
    }

    public void onSent(int rnd) {
        sendingProfilePhotoMap.remove(rnd);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.myInstaUploadProfileDone, rnd);
    }

    public void onFailed(int rnd) {
        SendingProfilePhoto sending = sendingProfilePhotoMap.get(rnd);
        if (sending != null) {
            sending.hasError = true;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.myInstaUploadProfileRefreshView, rnd);
        }
    }
}
