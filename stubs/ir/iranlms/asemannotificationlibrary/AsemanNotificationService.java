// Stand-in for the vendor library ir.iranlms.asemannotificationlibrary (no registry serves it):
// only the member the app calls, AsemanNotificationService.handleNotification.
package ir.iranlms.asemannotificationlibrary;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ir.velsavan.iptv.model.messenger.NotificationObject;

import notifier.LocalNotifier;

import org.melriria.messenger.UserConfig;

/**
 * Turns a server notification into a system notification with its title, text and link. A
 * notification id is shown once per process; notifications with neither title nor text are
 * dropped.
 */
public class AsemanNotificationService {

    private static final Set<String> shownIds = ConcurrentHashMap.newKeySet();

    /** show: false only records the notification as handled, without showing it. */
    public static void handleNotification(NotificationObject notification, boolean show) {
        if (notification == null || (notification.title == null && notification.text == null)) {
            return;
        }
        String id = notification.notification_id != null ? notification.notification_id
                : notification.title + "\n" + notification.text;
        if (!shownIds.add(id) || !show) {
            return;
        }
        LocalNotifier.getInstance(UserConfig.selectedAccount)
                .showNotification(notification.title, notification.text, notification.link, id.hashCode(), LocalNotifier.defaultSettings);
    }
}
