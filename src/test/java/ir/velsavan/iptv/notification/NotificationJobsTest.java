/*
 * Drives the app's Firebase messaging service and its NotificationWorker under Robolectric against
 * a MessengerApiServer on a local port, and checks which notifications are posted, that a push
 * token gets registered and that the worker queues itself again. One server is shared by the whole
 * class: it is started once, stopped at the end, and briefly stopped and restarted by the failure
 * test. Before each test the app's API URL preference is pointed at the server, account 0 gets an
 * auth, and WorkManager gets a synchronous executor, so enqueued work runs on the calling thread.
 * Posted notifications are read back through Robolectric's NotificationManager shadow.
 */
package ir.velsavan.iptv.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.messanger.DataCenterManager;
import ir.velsavan.iptv.workers.NotificationWorker;
import standin.MessengerApiServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * The auth stored for account 0, and the key the server uses for the push token and the queued
     * notifications.
     */
    private static final String AUTH = "notified-user";
    private static MessengerApiServer messenger;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        messenger = new MessengerApiServer();
        // Port 0 lets the server take any free port; getBaseUrl reports the address it got.
        messenger.start(0);
    }

    @AfterClass
    public static void stopServer() {
        messenger.stop();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // Rewritten before every test because a restarted server may listen on a new port;
        // commit() writes synchronously, so the value is in place before the service runs.
        app.getSharedPreferences(DataCenterManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(DataCenterManager.KEY_API_URL, messenger.getBaseUrl()).commit();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, AUTH);
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void eachPushTypeReachesItsResult() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // A typed push whose JSON payload carries the title and text expected on the posted
        // notification.
        service.onMessageReceived(message("type", "notif", "notif", "{\"title\":\"New episode\",\"msg\":\"Harbor Tales 5 is out\"}"));
        service.onMessageReceived(message("notification_id", "n42", "title", "Weekend offer", "text", "Two films for one"));
        // Sent before any process is marked cached, so the app is not yet seen as running in the
        // background.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "Shown only in the background"));
        // Marks the app's own process as cached, so code that inspects ActivityManager's running
        // processes sees the app in the background; the next message is expected to be shown.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "Come back soon"));

        // Keyed by title, so a repeated title overwrites an earlier entry and the map's size
        // counts distinct titles.
        Map<String, String> shown = new HashMap<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.put(title(n), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals("Harbor Tales 5 is out", shown.get("New episode"));
        assertEquals("Two films for one", shown.get("Weekend offer"));
        assertTrue(shown.containsValue("Come back soon"));
        // The three messages asserted above account for all of the distinct titles.
        assertEquals(3, shown.size());
    }

    @Test
    public void aNewTokenIsRegisteredForTheAccount() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // Polls until the server has recorded token-1 for this account.
        waitFor(() -> "token-1".equals(messenger.getPushToken(AUTH)));
    }

    @Test
    public void theWorkerFetchesShowsStoresAndIsQueuedAgain() throws Exception {
        // Queued on the server before the worker is triggered, so its fetch has something to
        // return.
        messenger.queueNotification(AUTH, "Weekly picks", "Three new films");
        // Expected to enqueue unique work named NotificationWorker0, that is, account 0; the first
        // WorkInfo is that run.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onDeletedMessages();
        WorkInfo first = work().get(0);
        // Marks the run's constraints as met so it executes, and with the synchronous executor it
        // executes right here.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(first.getId());

        // The re-queue appears as a second ENQUEUED WorkInfo under the same unique name but with a
        // different id.
        waitFor(() -> work().stream().anyMatch(w -> !w.getId().equals(first.getId()) && w.getState() == WorkInfo.State.ENQUEUED));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Weekly picks", title(shown.get(0)));
        // Values the worker is expected to store after a successful run.
        assertEquals(900, AppPreferences.getInstance(0).getLong(AppPreferences.Key.lastNotificationWorkerDuration, 0));
        assertEquals("1", AppPreferences.getInstance(0).getString(AppPreferences.Key.lastNotificationWorkerState));
    }

    @Test
    public void withoutAuthOrWithAFailingServerTheWorkerFailsAndIsQueuedAgain() throws Exception {
        // Runs the worker for account 1, which signIn gave no auth.
        ListenableWorker.Result noAuth = TestListenableWorkerBuilder.from(app, NotificationWorker.class)
                .setInputData(new Data.Builder().putInt("account_number", 1).build()).build().createWork().blockingGet();
        assertTrue(noAuth instanceof ListenableWorker.Result.Failure);
        // Even when it fails, the worker is expected to have queued its next run under account 1's
        // unique name.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("NotificationWorker1").get().get(0).getState());

        // Preset so the test can show that a failed run leaves the stored duration untouched.
        AppPreferences.getInstance(0).putLong(AppPreferences.Key.lastNotificationWorkerDuration, 1200);
        // With the server down, the worker's request has to fail.
        messenger.stop();
        try {
            ListenableWorker.Result failed = TestListenableWorkerBuilder.from(app, NotificationWorker.class).build().createWork().blockingGet();
            assertTrue(failed instanceof ListenableWorker.Result.Failure);
            assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
            assertEquals(1200, AppPreferences.getInstance(0).getLong(AppPreferences.Key.lastNotificationWorkerDuration, 0));
        } finally {
            // Restarted in finally so that later tests, which share the static server, still have
            // one; signIn picks up its possibly new URL.
            messenger.start(0);
        }
    }

    private List<WorkInfo> work() {
        try {
            // get() blocks on the future; its checked exceptions are rethrown unchecked so callers
            // can use this inside lambdas.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("NotificationWorker0").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Reads the arguments as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static String title(Notification notification) {
        // Throws NullPointerException if the notification has no title extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each idling the main looper and then sleeping 25 ms, which is about
        // 5 seconds; the loop stops early once the condition holds, and the final assert fails if
        // it never does.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
