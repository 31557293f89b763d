/*
 * Tests sharing a social post into messenger chats, with a local social server and a local
 * messenger server started once for the class. One test selects a private chat and a group in the
 * share sheet, adds a comment and sends. It checks that both chats received the comment and the
 * post. Another holds the share button of a reel cell and slides onto the first chat in its
 * preview. The third stops the messenger server before sending and checks that no sent
 * confirmation appears. The helpers advance Robolectric's main looper by hand, build touch events
 * themselves and let real time pass, so that server answers arrive.
 */
package ir.velsavan.iptv.messanger;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.rbmain.a.R;
import ir.jallavan.rubinonew.ui.RubinoSharePreview;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelCell;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.jallavan.rubinonew.model.PostObject;
import standin.MessengerApiServer;
import standin.SocialApiServer;
import testing.TestViews;

@RunWith(RobolectricTestRunner.class)
public class ChatShareJobsTest {

    /**
     * Every test signs in with this auth, and the messenger server files sent messages under it
     * and the chat id.
     */
    private static final String AUTH = "chat-share-user";
    private static MessengerApiServer messenger;
    private static SocialApiServer social;

    @BeforeClass
    public static void startServers() throws Exception {
        social = new SocialApiServer();
        // The social URL reaches the app through a system property, while the messenger URL is
        // written to preferences on each launch.
        System.setProperty("rubino.url", social.start(0));
        messenger = new MessengerApiServer();
        messenger.start(0);
    }

    @AfterClass
    public static void stopServers() {
        social.stop();
        messenger.stop();
    }

    @Test
    public void sharesAPostToTwoChatsWithACommentAndConfirms() throws Exception {
        MainTabFragment main = boot();
        // Opens the share sheet as the latest dialog, which is read right after.
        main.getRubinoCore().shareOrCopyPost(post("post1"), false, true, false);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Both chats must have loaded before any row is tapped.
        waitFor(() -> TestViews.shows(sheet, "Mina Rahimi") && TestViews.shows(sheet, "Family"));

        tapRow(sheet, "Mina Rahimi");
        // The first text field filters the chats. Typing "fam" hides the private chat and keeps
        // the group, and the check below shows that the earlier selection still holds.
        editTexts(sheet).get(0).setText("fam");
        waitFor(() -> !TestViews.shows(sheet, "Mina Rahimi") && TestViews.shows(sheet, "Family"));
        tapRow(sheet, "Family");
        // The second text field holds the comment that goes with the post.
        editTexts(sheet).get(1).setText("Look at this");
        clickText(sheet, RuntimeEnvironment.getApplication().getString(R.string.rubinoSharePostDown));

        String sent = RuntimeEnvironment.getApplication().getString(R.string.rubinoSentPost);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // Each chosen chat must get two messages, and their joined text must hold both the comment
        // and the post id.
        waitFor(() -> messenger.getSentMessages(AUTH, "u1").size() == 2 && messenger.getSentMessages(AUTH, "g1").size() == 2);
        for (String chat : new String[]{"u1", "g1"}) {
            String messages = String.join("\n", messenger.getSentMessages(AUTH, chat));
            assertTrue(messages.contains("\"text\":\"Look at this\""));
            assertTrue(messages.contains("\"post_id\":\"post1\""));
        }
    }

    @Test
    public void holdingShareOnAReelSendsItToARecentChat() throws Exception {
        LaunchActivity activity = launch();
        ReelCell cell = new ReelCell(activity, false, false, null);
        // A full 1080 by 1920 size in the activity's container gives the cell's views real
        // positions for the window-based touches below.
        activity.frameLayoutContainer.addView(cell, new FrameLayout.LayoutParams(1080, 1920));
        cell.setData(null, post("post3"), 0, -1);
        // Lets the data binding finish before the share preview is read.
        ShadowLooper.idleMainLooper();
        RubinoSharePreview preview = cell.getSharePreview();

        // Down on the preview, dispatched through the cell, opens the row of recent chats that the
        // test then waits for.
        touch(cell, preview, MotionEvent.ACTION_DOWN);
        waitFor(() -> ((ViewGroup) ((ViewGroup) preview.getChildAt(0)).getChildAt(0)).getChildCount() > 0
                && ((ViewGroup) preview.getChildAt(0)).getChildAt(0).isShown());
        View firstChat = ((ViewGroup) ((ViewGroup) preview.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Move and up over the first chat finish the hold gesture; sending them all through the
        // cell lets it see the whole sequence.
        touch(cell, firstChat, MotionEvent.ACTION_MOVE);
        touch(cell, firstChat, MotionEvent.ACTION_UP);

        // the first recent chat is the account's own ("Saved Messages", me1 on the stand-in)
        waitFor(() -> messenger.getSentMessages(AUTH, "me1").stream().anyMatch(m -> m.contains("\"post_id\":\"post3\"")));
    }

    @Test
    public void aSendTheServerRefusesShowsNoConfirmation() throws Exception {
        MainTabFragment main = boot();
        main.getRubinoCore().shareOrCopyPost(post("post2"), false, true, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();
        waitFor(() -> TestViews.shows(sheet, "Omid Sadeghi"));
        tapRow(sheet, "Omid Sadeghi");
        // Stopped after the chat is chosen, so the sheet has loaded but the send cannot reach the
        // server.
        messenger.stop();
        try {
            clickText(sheet, RuntimeEnvironment.getApplication().getString(R.string.rubinoSharePostDown));
            waitFor(() -> !dialog.isShowing());
            // Four seconds let the network's retries run out before the toast is checked.
            advance(4000);
            assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.rubinoSentPost), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally so that the other tests have a server even if this one fails;
            // it may get a new port, which launch reads afresh through getBaseUrl.
            messenger.start(0);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static MainTabFragment boot() {
        return (MainTabFragment) launch().getLastFragment();
    }

    private static LaunchActivity launch() {
        // Written before the activity is built, so the app uses the current messenger server from
        // its start.
        RuntimeEnvironment.getApplication().getSharedPreferences(DataCenterManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(DataCenterManager.KEY_API_URL, messenger.getBaseUrl()).commit();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, AUTH);
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** A post as the social API sends it (its share link known). */
    private static RubinoNewPostObject post(String id) {
        PostObject post = org.melriria.messenger.ApplicationLoader.getGson().fromJson("{\"id\":\"" + id + "\",\"caption\":\"A walk\","
                + "\"create_date\":1700000000,\"type\":\"Simple\",\"file_list\":[],\"share_url\":\"https://share.example/" + id + "\","
                + "\"creator\":{\"id\":\"prof1\",\"username\":\"walker\"},\"collaborators\":[],\"settings\":{},"
                + "\"post_statistics\":{\"like_count\":0,\"comment_count\":0,\"view_count\":0,\"share_count\":0},"
                + "\"relation_status\":{},\"top_comments\":[],\"is_deleted\":false}", PostObject.class);
        RubinoNewPostObject object = new RubinoNewPostObject();
        object.setPost(post, 0);
        return object;
    }

    /** Runs the main looper, moving its clock on, until the condition holds (servers answer meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each of 25 ms looper time and a 10 ms sleep, so about 7.5 s of
        // looper time; the final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets millis pass on the main looper's clock and in real time (the network's retries wait in real time). */
    static void advance(long millis) throws InterruptedException {
        // Both clocks move in 25 ms steps, so 4000 ms is 160 steps.
        for (long t = 0; t < millis; t += 25) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** A finger event at the middle of the view (screen coordinates), handed to the cell that holds it. */
    static void touch(View cell, View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int[] origin = new int[2];
        cell.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        // The view's centre in window coordinates, shifted by the cell's own window position so
        // that the event is in the cell's local coordinates, which dispatchTouchEvent takes.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        event.offsetLocation(-origin[0], -origin[1]);
        cell.dispatchTouchEvent(event);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list row showing the text, as a finger does. */
    static void tapRow(View root, String text) throws InterruptedException {
        View view = findText(root, text);
        View row = view;
        ViewParent parent = view.getParent();
        // Climbs to the list's direct child; the text must be inside a RecyclerView.
        while (!(parent instanceof RecyclerView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        RecyclerView list = (RecyclerView) parent;
        // getX and getY are relative to the list, so this is the row's centre in the list's
        // coordinates.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, a short tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void clickText(View root, String text) {
        findText(root, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    static TextView findText(View view, String text) {
        // Only visible views match, so hidden copies of the same text are passed over.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the edit texts in tree order, which is why indexes 0 and 1 follow the sheet's
     * layout.
     */
    static List<EditText> editTexts(View view) {
        List<EditText> list = new ArrayList<>();
        if (view instanceof EditText) {
            list.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }
}
