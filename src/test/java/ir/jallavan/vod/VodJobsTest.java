/*
 * Drives the video-on-demand screens end to end under Robolectric. Each test boots LaunchActivity
 * and works from the Home tab against a MessengerApiServer started fresh for that test. Before
 * each test the server's address is written into the "data_center" preferences, and the auth1
 * preference is set to "vod-user", the id that impression counts are looked up under. Static
 * helpers find views by type or by visible text, tap list rows with real touch events, let the
 * clock and the looper advance together, and close the top fragment. top(), and every helper using
 * it, reads ApplicationLoader's activity, so these helpers are called only after bootHome.
 */
package ir.jallavan.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestViews.waitFor;

import android.Manifest;
import android.app.Activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.rbmain.a.R;
import ir.jallavan.LoadListener;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.ui.activity.castList.VodCastListViewFragment;
import ir.jallavan.vod.ui.activity.downloads.DownloadsListViewActivity;
import ir.jallavan.vod.ui.activity.home.VodListObjectFragment;
import ir.jallavan.vod.ui.activity.relatedMovieList.VodCastMediasFragment;
import ir.jallavan.vod.ui.activity.videoDetail.VodMediaDetailActivity;
import ir.jallavan.vod.ui.activity.videoPlayer.VodPlayerActivity;
import ir.jallavan.vod.ui.activity.wishList.VodWishListViewActivity;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.components.VodMenuItemsRowView;
import ir.velsavan.iptv.fragment.HomeVodFragment;
import ir.velsavan.iptv.fragment.VodSearchFragment;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.MessengerApiServer;
import testing.TestViews;

/** The video jobs, each from the program's start against the messenger API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class VodJobsTest {

    /**
     * Created per test, not per class, so each test starts with its own server and its own
     * impression counts.
     */
    private MessengerApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new MessengerApiServer();
        // commit writes synchronously, so both addresses are stored before the test boots the app
        // and reads them.
        String url = server.start(0);
        ApplicationLoader.applicationContext.getSharedPreferences("data_center", Context.MODE_PRIVATE)
                .edit().putString("api.url", url)
                // the assistant is built with an address of its own, which no job here calls
                .putString("ai.api.url", url).commit();
        // The same id is passed to getImpressionBatches and getImpressions in the impression test.
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "vod-user");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Boots the app and waits for the Home tab's rows. */
    static HomeVodFragment bootHome() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its fragment stack
        // exists when the last fragment is read.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        // The Home tab fragment can be in place before its rows load, so the wait also needs the
        // "New movies" row to be shown.
        waitFor(() -> main.getTabFragment() instanceof HomeVodFragment && TestViews.shows(main.getTabFragment().screenView, "New movies"));
        return (HomeVodFragment) main.getTabFragment();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first: the view itself is checked, then its children in index order,
        // and the first match is returned. Unlike the text search, it also looks inside hidden
        // views.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View find(View view, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree, so text on hidden or
        // gone views is never matched.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly, with case; "Harbor Tales" does not match "Harbor
        // Tales 2".
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row item that shows text, as a finger would (the list reports the tap). */
    static void tap(View screen, String text) throws InterruptedException {
        // The wait ensures the text is visible before it is looked up again.
        waitFor(() -> find(screen, text) != null);
        View item = find(screen, text);
        // The climb stops at the ancestor whose parent is a RecyclerView, which is the row item;
        // the text must lie inside a RecyclerView for this loop to end.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        RecyclerView list = (RecyclerView) item.getParent();
        // getX and getY are relative to the parent, which is the list, so the point is the item's
        // centre in list coordinates; an item at x 20 and 100 wide gives x = 70.
        float x = item.getX() + item.getWidth() / 2f;
        float y = item.getY() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The touches go to the list rather than the item, so the list's own touch handling
        // reports the tap, as a finger would.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the looper's queued tasks lets the tap's work finish before the method returns.
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass on the clock and the main looper both (the cells time their impressions by the clock). */
    static void watch(long ms) throws InterruptedException {
        // Time passes in 250 ms steps, each moving both the looper and the real clock, and partial
        // steps round up: 3000 ms is 12 steps, while 600 ms is 3 steps, or 750 ms.
        for (long t = 0; t < ms; t += 250) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(250);
        }
    }

    /** Closes the screen on top and waits for the one under it. */
    static void back() throws InterruptedException {
        // The closed fragment is kept so the wait can tell when a different one is on top.
        BaseFragment closed = top();
        closed.finishFragment();
        waitFor(() -> top() != closed);
    }

    static BaseFragment top() {
        // This is the last fragment of the app's current activity, the screen on top.
        return ApplicationLoader.applicationActivity.getLastFragment();
    }

    @Test
    public void homeTabShowsHomeListingAndMenuOpensOtherListings() throws Exception {
        // Each test boots the app itself; nothing of one test's screens carries over.
        HomeVodFragment home = bootHome();
        View screen = home.screenView;
        waitFor(() -> TestViews.shows(screen, "Movies") && TestViews.shows(screen, "Red Harbor"));
        // The home listing names the other listings, such as "Movies" and "Casts", but not "Home",
        // the one it is.
        assertTrue(TestViews.shows(screen, "Casts"));
        assertFalse(TestViews.shows(screen, "Home"));

        // the menu button opens the list of listings under the menu row
        ViewGroup menuRow = find(screen, VodMenuItemsRowView.class);
        ((ViewGroup) menuRow.getChildAt(0)).getChildAt(0).performClick();
        // After half a second the menu row is taller than its first child, the button row, which
        // shows the list of listings has opened below it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(menuRow.getHeight() > menuRow.getChildAt(0).getHeight());
        // The listing name inside the menu row is clicked, and the search is limited to that row
        // so the "Movies" section elsewhere on the screen is not picked.
        find(menuRow, "Movies").performClick();
        waitFor(() -> top() instanceof HomeVodFragment && TestViews.shows(top().screenView, "All movies"));
        assertTrue(TestViews.shows(top().screenView, "Movies"));
        waitFor(() -> TestViews.shows(top().screenView, "Red Harbor"));
        back();

        // search, then downloads, from the menu row
        ViewGroup buttons = (ViewGroup) menuRow.getChildAt(0);
        // The third button of the menu row opens search; the fragment then on top is kept to type
        // into and to read.
        buttons.getChildAt(2).performClick();
        BaseFragment search = top();
        find(search.screenView, EditText.class).setText("harbor");
        // One second on the looper lets the work queued by typing run; "harbor" then matches two
        // titles.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> TestViews.shows(search.screenView, "Harbor Tales 2") && TestViews.shows(search.screenView, "Red Harbor"));
        back();

        // the mic: the words heard are searched
        shadowOf(ApplicationLoader.applicationActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the record permission granted, the sixth button starts an activity for a result,
        // and that started intent is answered with RESULT_OK and a result list of "stone", as a
        // recognizer would answer.
        buttons.getChildAt(5).performClick();
        ShadowActivity launch = shadowOf(ApplicationLoader.applicationActivity);
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("stone")));
        launch.receiveResult(launch.getNextStartedActivityForResult().intent, Activity.RESULT_OK, heard);
        waitFor(() -> top() instanceof VodSearchFragment && TestViews.shows(top().screenView, "Stone Garden"));
        back();
        // words heard that match no video: the screen says so, naming them
        buttons.getChildAt(5).performClick();
        // The same Intent is reused, and putStringArrayListExtra replaces the earlier list, so
        // only "dragon boat" is heard this time.
        heard.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("dragon boat")));
        launch.receiveResult(launch.getNextStartedActivityForResult().intent, Activity.RESULT_OK, heard);
        waitFor(() -> top() instanceof VodSearchFragment && TestViews.shows(top().screenView, "No results for \"dragon boat\""));
        back();
        buttons.getChildAt(4).performClick();
        // No wait is used here, so the downloads screen and its empty message must appear as soon
        // as the fifth button is clicked.
        assertTrue(top() instanceof DownloadsListViewActivity && TestViews.shows(top().screenView, "No downloaded videos"));
    }

    @Test
    public void rowCellsOpenTheirScreensAndShowAllLoadsMorePages() throws Exception {
        View screen = bootHome().screenView;
        // Each tap goes through the row's list: the four titles open a detail page, a person's
        // videos, a sub-listing and the player.
        tap(screen, "Night Train");
        waitFor(() -> top() instanceof VodMediaDetailActivity && TestViews.shows(top().screenView, "Starring Ben Hale"));
        back();
        tap(screen, "Eve Lind");
        waitFor(() -> top() instanceof VodCastMediasFragment && TestViews.shows(top().screenView, "Glass River"));
        back();
        tap(screen, "Kids");
        waitFor(() -> top() instanceof HomeVodFragment && TestViews.shows(top().screenView, "For children"));
        back();
        tap(screen, "News Channel");
        waitFor(() -> top() instanceof VodPlayerActivity);
        back();

        // The row title's parent holds the row's "See all" control, so the search for it is
        // limited to the "New movies" row.
        View newMovies = (View) find(screen, "New movies").getParent();
        find(newMovies, "See all").performClick();
        waitFor(() -> top() instanceof VodListObjectFragment && TestViews.shows(top().screenView, "Red Harbor"));
        RecyclerView grid = find(top().screenView, RecyclerView.class);
        // Scrolling to the last item of the first page should bring in the next page, where "Quiet
        // Hours" appears.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        waitFor(() -> TestViews.shows(top().screenView, "Quiet Hours"));
    }

    @Test
    public void impressionsOfSeenCellsReachTheServerWhenHomeIsLeft() throws Exception {
        View screen = bootHome().screenView;
        waitFor(() -> TestViews.shows(screen, "Harbor Tales"));
        // Three seconds of watching, with clock and looper both moving, sends no batch while Home
        // stays open.
        watch(3000);
        assertEquals(0, server.getImpressionBatches("vod-user"));

        tap(screen, "Night Train");
        // Leaving Home for a detail page sends exactly one batch, holding the ids of the cells
        // seen.
        waitFor(() -> server.getImpressionBatches("vod-user") == 1);
        assertTrue(server.getImpressions("vod-user").containsAll(List.of("m1_new_movies", "m2_new_movies", "s1_series")));
        // the fourth cell of the row is less than 70 % on screen
        assertFalse(server.getImpressions("vod-user").contains("m4_new_movies"));
    }

    @Test
    public void mediaListByIdsFillsTheAssistantsCardsAndTheDetailPage() throws Exception {
        bootHome();
        ArrayList<VodMediaEntity> loaded = new ArrayList<>();
        // Of the three ids, "gone" is expected to be unknown to the server, so two entities come
        // back. onError does nothing, so a failed call leaves the list empty and the wait does not
        // succeed.
        AccountInstance.getInstance(0).getAiController().getMediaListByIds(new ArrayList<>(List.of("m4", "s1e2", "gone")), new LoadListener<ArrayList<VodMediaEntity>>() {
            @Override
            public void onResponse(ArrayList<VodMediaEntity> result) {
                loaded.addAll(result);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        waitFor(() -> loaded.size() == 2);
        assertEquals("Silent Peak", loaded.get(0).getTitle());

        // a card of the assistant opens the page by the id alone
        top().presentFragment(new VodMediaDetailActivity("s1e2", null, true, "assistant"));
        waitFor(() -> TestViews.shows(top().screenView, "Harbor Tales 2: a story in 45 minutes."));
    }

    @Test
    public void playingShowsTheCommercialFirstThenTheVideo() throws Exception {
        // Each run boots Home and taps the title, so the detail page is loaded fresh before Play
        // is clicked.
        tap(bootHome().screenView, "Night Train");
        waitFor(() -> TestViews.shows(top().screenView, "Starring Ben Hale"));
        find(top().screenView, "Play").performClick();
        BaseFragment player = top();
        assertTrue(player instanceof VodPlayerActivity);
        // The player view's ExoPlayer is attached some time after the screen opens, so it is read
        // only after this wait.
        waitFor(() -> find(player.screenView, PlayerView.class).getPlayer() != null);
        Player exo = find(player.screenView, PlayerView.class).getPlayer();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The first media item is the commercial, whose URI ends in "m2_pre.mp4", and the skip
        // button is hidden at its start.
        assertTrue(exo.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("m2_pre.mp4"));
        assertFalse(TestViews.shows(player.screenView, "Skip ad"));

        // Seeking to 6000 ms into the commercial brings up "Skip ad"; clicking it switches the
        // item to "m2.mp4" and shows the title.
        exo.seekTo(6000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        find(player.screenView, "Skip ad").performClick();
        assertTrue(exo.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("m2.mp4"));
        assertTrue(TestViews.shows(player.screenView, "Now playing: Night Train"));
    }

    @Test
    public void aSeriesPageListsItsEpisodes() throws Exception {
        View screen = bootHome().screenView;
        // The "Series" label's grandparent is the series row, so the tap below searches only
        // inside that row.
        View series = (View) find(screen, "Series").getParent().getParent();
        tap(series, "Harbor Tales");
        waitFor(() -> top() instanceof VodMediaDetailActivity && TestViews.shows(top().screenView, "Harbor Tales 4"));
        assertTrue(TestViews.shows(top().screenView, "Episodes"));
        // A series page lists its episodes and has no Play button of its own.
        assertFalse(TestViews.shows(top().screenView, "Play"));
    }

    @Test
    public void aboutCellActionsReachTheServerAndCastNamesOpenTheirVideos() throws Exception {
        View screen = bootHome().screenView;
        tap(screen, "Night Train");
        // The wait for the director line shows the about cell is filled; the short idle lets the
        // rest of it lay out.
        waitFor(() -> TestViews.shows(top().screenView, "Director: Ben Hale"));
        View detail = top().screenView;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(TestViews.shows(detail, "About the video"));
        // Adding to the list here is what puts "Night Train" on the wish list checked at the end
        // of the test.
        detail.findViewById(R.id.add_to_list_icon).performClick();
        detail.findViewById(R.id.share_icon).performClick();
        // "Copy link" in the share dialog puts the title, a newline, then the server's base URL
        // with "share/m2" on the clipboard.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Copy link").performClick();
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Night Train\n" + server.getBaseUrl() + "share/m2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TextView starring = detail.findViewById(R.id.video_starring);
        Spanned casts = (Spanned) starring.getText();
        // Clicking the first ClickableSpan of the starring text opens that person's videos, as a
        // tap on the name would.
        casts.getSpans(0, casts.length(), ClickableSpan.class)[0].onClick(starring);
        waitFor(() -> top() instanceof VodCastMediasFragment && TestViews.shows(top().screenView, "Red Harbor"));
        back();
        // moreLinearLayout opens the full cast list, which is expected to show a name not in the
        // starring line.
        detail.findViewById(R.id.moreLinearLayout).performClick();
        assertTrue(top() instanceof VodCastListViewFragment && TestViews.shows(top().screenView, "Cleo Marsh"));
        back();
        // Two backs close the cast list and then the detail page, returning to Home so the menu
        // row can be reached.
        back();

        ((ViewGroup) find(screen, VodMenuItemsRowView.class).getChildAt(0)).getChildAt(3).performClick();
        // The fourth button of the menu row opens the wish list, which must hold the video added
        // on the detail page.
        waitFor(() -> top() instanceof VodWishListViewActivity && TestViews.shows(top().screenView, "Night Train"));
    }
}
