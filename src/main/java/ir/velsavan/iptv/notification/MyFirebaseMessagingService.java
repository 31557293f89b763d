/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local notifications or account
 * work. Data messages whose type is notif are parsed as a push object and shown directly, and any
 * other data message is reshaped into a JSON object and handed to the Aseman notification service.
 * Notification-only messages are shown as plain text, but only while the app is in the background.
 * Token refreshes and dropped-message events are passed on to each valid account among slots 0 to
 * 2.
 */
package ir.velsavan.iptv.notification;

import app.rbmain.a.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.iranlms.asemannotificationlibrary.AsemanNotificationService;
import ir.velsavan.iptv.ApplicationLoader;
import ir.velsavan.iptv.apiMessanger.ApiRequester;
import ir.velsavan.iptv.model.Link;
import ir.velsavan.iptv.model.PushNotificationObject;
import ir.velsavan.iptv.model.messenger.NotificationObject;
import ir.ressaneh1.messenger.manager.MessagesManager;

import java.util.Map;

import log.Logger;

import notifier.LocalNotifier;

import org.appp.messenger.voip.ui.UserConfig;
import org.json.JSONObject;

import strings.LocaleStrings;

import visibility.AppVisibility;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();


    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void showPushNotification(PushNotificationObject model) {
        // The notification id is the hash of the message text, with a null message first turned
        // into the text null, so two pushes with the same text get the same id.
        LocalNotifier.getInstance(UserConfig.selectedAccount).showNotification(model.title, model.msg, model.link, ("" + model.msg).hashCode(), LocalNotifier.defaultSettings);
    }

    private void showTextNotification(String msg) {
        try {
            // Nothing is shown while the app is visible; a null message makes msg.hashCode()
            // throw, and the catch below only logs that.
            if (!AppVisibility.isAppVisible(getApplicationContext())) {
                Link link = new Link();
                link.type = Link.LinkTypeEnum.none;
                LocalNotifier.getInstance(UserConfig.selectedAccount).showNotification("" + LocaleStrings.getString(R.string.AppNameFarsi), msg, link, msg.hashCode(), LocalNotifier.defaultSettings);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // When FCM reports that pending messages were dropped, each valid account among slots 0 to
        // 2 syncs its updates instead.
        for (int a = 0; a < 3; a++) {
            if (UserConfig.isValidAccount(a)) {
                MessagesManager.getInstance(a).syncUpdates();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.log(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {


            try {

                Logger.log("LogFireBase", remoteMessage.getData().toString());

                Map<String, String> data = remoteMessage.getData();
                // A missing type key makes this throw a NullPointerException, which is caught
                // below and lets the message fall through to the generic path.
                if (data.get("type").equals("notif")) {
                    String json = data.get("notif");
                    if (json != null) {
                        PushNotificationObject pushNotificationObject = ApplicationLoader.getGson().fromJson(json, PushNotificationObject.class);
                        showPushNotification(pushNotificationObject);
                    }
                    // Returns even when the notif key is missing, so a notif-typed message reaches
                    // the generic path only if parsing or showing it throws.
                    return;
                }

            } catch (Exception e) {
                Logger.logException(e);
            }

            try {
                JSONObject jsonObject = new JSONObject();
                for (String key : remoteMessage.getData().keySet()) {
                    try {
                        // A value that parses as a JSON object is nested as an object, e.g. a
                        // value of {"a":1} becomes an object field, while any other value falls
                        // back to a plain string field.
                        jsonObject.put(key, new JSONObject(remoteMessage.getData().get(key)));
                    } catch (Exception e) {
                        jsonObject.put(key, remoteMessage.getData().get(key));
                    }
                }

                NotificationObject notificationObject = ApplicationLoader.getGson().fromJson(jsonObject.toString(), NotificationObject.class);
                AsemanNotificationService.handleNotification(notificationObject, true);

            } catch (Exception e) {
                Logger.log("jsonObject", "" + e.getMessage());
            }

        } else if (remoteMessage.getNotification() != null) {
            Logger.log(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            showTextNotification(remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        for (int a = 0; a < 3; a++) {
            if (UserConfig.isValidAccount(a)) {
                ApiRequester.getInstance(a).registerPushToken(true, token);
            }
        }
    }

}
