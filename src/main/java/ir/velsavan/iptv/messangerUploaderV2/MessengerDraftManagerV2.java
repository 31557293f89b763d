package ir.velsavan.iptv.messangerUploaderV2;

import org.melriria.messenger.NotificationCenter;
import org.melriria.tgnet.TLRPC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per account, the messenger profile photos being set, keyed by the random id the upload was
 * given. Each step is told to the screens: myMessengerUploadProfilePhotoProgressView when it is
 * sent, myMessengerUploadProfileRefreshView when it failed (hasError, until retried) and
 * myMessengerUploadProfileDone when it is done.
 */
public class MessengerDraftManagerV2 {

    /** One profile photo upload; hasError is set when it failed. */
    public static class SendingProfilePhoto {
        public boolean hasError;
        TLRPC.InputFile file;
        Runnable send;
    }

    private static final MessengerDraftManagerV2[] instances = new MessengerDraftManagerV2[3];

    public final ConcurrentHashMap<Integer, SendingProfilePhoto> sendingProfilePhotoMap = new ConcurrentHashMap<>();
    private final int currentAccount;

    public static synchronized MessengerDraftManagerV2 getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessengerDraftManagerV2(account);
        }
        return instances[account];
    }

    private MessengerDraftManagerV2(int account) {
        currentAccount = account;
    }

    /** Keeps the photo file under rnd and runs send; the request for file reports through onSent or onFailed. */
    public void send(int rnd, TLRPC.InputFile file, Runnable send) {
        SendingProfilePhoto sending = sendingProfilePhotoMap.computeIfAbsent(rnd, k -> new SendingProfilePhoto());
        sending.file = file;
        sending.send = send;
        sending.hasError = false;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.myMessengerUploadProfilePhotoProgressView, rnd);
        send.run();
    }

    /** Sends a failed one again. */
    public void retry(int rnd) {
        SendingProfilePhoto sending = sendingProfilePhotoMap.get(rnd);
        if (sending != null && sending.hasError) {
            send(rnd, sending.file, sending.send);
        }
    }

    public void onSent(TLRPC.InputFile file) {
        Integer rnd = find(file);
        if (rnd != null) {
            sendingProfilePhotoMap.remove(rnd);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.myMessengerUploadProfileDone, rnd);
        }
    }

    public void onFailed(TLRPC.InputFile file) {
        Integer rnd = find(file);
        if (rnd != null) {
            sendingProfilePhotoMap.get(rnd).hasError = true;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.myMessengerUploadProfileRefreshView, rnd);
        }
    }

    private Integer find(TLRPC.InputFile file) {
        for (Map.Entry<Integer, SendingProfilePhoto> entry : sendingProfilePhotoMap.entrySet()) {
            if (entry.getValue().file == file) {
                return entry.getKey();
            }
        }
        return null;
    }
}
