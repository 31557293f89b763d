/*
 * Posts system notifications on behalf of one account slot, with one LocalNotifier per slot kept
 * in a fixed array. showNotification builds the whole notification on each call. It makes sure the
 * channel exists, builds an intent for LaunchActivity that carries the account and the link
 * serialized with the app's Gson, wraps it in a pending intent keyed by the notification id, and
 * posts the notification under that same id.
 */
package notifier;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ir.velsavan.iptv.model.Link;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.LaunchActivity;

/**
 * Shows system notifications for one account. Tapping one opens the app with the notification's
 * link (as JSON in the "link" extra).
 */
public class LocalNotifier {

    /** How a notification is delivered: its channel and whether it vibrates. */
    public static class Settings {
        public final String channelId;
        public final String channelName;
        public final boolean vibrate;

        public Settings(String channelId, String channelName, boolean vibrate) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.vibrate = vibrate;
        }
    }

    /**
     * The settings for callers with no channel of their own: the "general" channel, with
     * vibration.
     */
    public static final Settings defaultSettings = new Settings("general", "General", true);

    /**
     * Holds one notifier per account slot, so account must be 0, 1 or 2; any other index falls
     * outside the array.
     */
    private static final LocalNotifier[] instances = new LocalNotifier[3];

    /**
     * Synchronized so that two threads asking for the same slot at once cannot each create a
     * notifier.
     */
    public static synchronized LocalNotifier getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new LocalNotifier(account);
        }
        return instances[account];
    }

    private final int currentAccount;

    private LocalNotifier(int account) {
        currentAccount = account;
    }

    public void showNotification(String title, String message, Link link, int notificationId, Settings settings) {
        Context context = ApplicationLoader.applicationContext;
        // Without an application context nothing can be posted, so the call does nothing.
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an id that already exists does not reset the user's changes
            // to it, so calling this on every notification is harmless; before API 26 there are no
            // channels.
            manager.createNotificationChannel(new NotificationChannel(settings.channelId, settings.channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, LaunchActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings an
        // already open LaunchActivity forward instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("account", currentAccount);
        if (link != null) {
            // The link travels as a JSON string because a Link object cannot be put in an extra as
            // it is; the receiver has to parse it back with the same Gson setup.
            intent.putExtra("link", ApplicationLoader.getGson().toJson(link));
        }
        // The notification id is the request code, so notifications with different ids keep
        // separate pending intents. UPDATE_CURRENT replaces the extras when the same id is reused,
        // and IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An icon id of 0 means the app declares no icon, and a notification without a small icon
        // is rejected, so a system drawable is used instead.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, settings.channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Vibration is only set through the builder; on API 26 and later the channel's own
        // settings decide it.
        if (settings.vibrate) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        manager.notify(notificationId, builder.build());
    }
}
