package ir.jallavan.rubinonew;

import static ir.jallavan.rubinonew.Screens.find;
import static ir.jallavan.rubinonew.Screens.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject;
import ir.jallavan.rubinonew.ui.RubinoSharePreview;
import ir.jallavan.ui.ActionBar.NewRubinoSharePostDialog2;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.AddStoryFragment;
import ir.velsavan.iptv.fragment.rubino.NewPostCell;
import standin.MessengerApiServer;
import standin.SocialApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShareJobsTest {

    private static SocialApiServer server;
    private static MessengerApiServer messenger;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        System.setProperty("rubino.url", server.start(0));
        messenger = new MessengerApiServer();
        System.setProperty("api.urls", messenger.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        messenger.stop();
    }

    /** The finger, pressed on the share button, at the middle of the view as laid out on the screen. */
    private static void touch(NewPostCell cell, View at, int action, long downTime) {
        int[] location = new int[2];
        at.getLocationInWindow(location);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, location[0] + at.getWidth() / 2f, location[1] + at.getHeight() / 2f, 0);
        cell.previewContainer.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Held, the share button shows the recent chats, and the finger slid onto the second
     * one sends it the post; a short tap opens the share sheet; it copies the post's link, and adds
     * the post to a story once the slide shown is on disk.
     */
    @Test
    public void shareButtonOpensTheSheetThatCopiesTheLinkAndAddsThePostToAStory() throws Exception {
        LaunchActivity activity = PostFixture.boot("sharer");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        PostFixture.createProfile(core, "sharer");
        PostFixture.addPost(core, "worth sharing");
        NewPostCell cell = find(PostJobsTest.openFirstPostOfProfile(activity, main), NewPostCell.class).get(0);
        PhotoViewerObject slide = (PhotoViewerObject) cell.postObject.getPhotoSlideObject().getPhotos().get(0);
        // The slide's file must be on disk before "Add to story" can use it.
        waitFor(slide::checkIsFileExist);

        RubinoSharePreview preview = find(cell.previewContainer, RubinoSharePreview.class).get(0);
        // The row of recent chats: the first child of the preview's first child.
        ViewGroup chats = (ViewGroup) ((ViewGroup) preview.getChildAt(0)).getChildAt(0);
        long holdTime = SystemClock.uptimeMillis();
        touch(cell, preview, MotionEvent.ACTION_DOWN, holdTime);
        // The main looper runs 300 ms with the finger down, so the press counts as a hold, not a
        // tap.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Four chats, the last laid out with a width, before the finger slides.
        waitFor(() -> chats.isShown() && chats.getChildCount() == 4 && chats.getChildAt(3).getWidth() > 0);
        // MOVE and UP over the second chat, with the same holdTime, end the hold gesture there.
        touch(cell, chats.getChildAt(1), MotionEvent.ACTION_MOVE, holdTime);
        touch(cell, chats.getChildAt(1), MotionEvent.ACTION_UP, holdTime);
        // The second chat is "u1"; any message to it that holds the post's id shows the post was
        // sent.
        waitFor(() -> messenger.getSentMessages("sharer", "u1").stream().anyMatch(m -> m.contains(cell.postObject.getPost().getId())));

        // A new downTime starts a new gesture, and DOWN then UP with no looper time between is a
        // short tap.
        long downTime = SystemClock.uptimeMillis();
        touch(cell, preview, MotionEvent.ACTION_DOWN, downTime);
        touch(cell, preview, MotionEvent.ACTION_UP, downTime);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewRubinoSharePostDialog2 && ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        waitFor(() -> Screens.label(Screens.sheet(), "Copy link") != null);
        Screens.tap(Screens.sheet(), "Copy link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the server's base URL followed by "post/".
        waitFor(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(server.getBaseUrl() + "post/"));

        Screens.tap(Screens.sheet(), "Add to story");
        waitFor(() -> activity.getLastFragment() instanceof AddStoryFragment);
    }
}
