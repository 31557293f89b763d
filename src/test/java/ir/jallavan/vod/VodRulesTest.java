/*
 * Exercises VodController and the home and player screens against a MessengerApiServer, whose URL
 * is written into the data_center preferences before each test together with a fixed auth token.
 * The server reports what it received under that token. Helpers turn an Observable into its first
 * value, build media lists and media entities by id, and advance the Robolectric main looper in
 * half-second steps. The tests cover paging and caching of lists, refused and empty rows, batching
 * and dropping of impressions, reloading the home screen on resume, and the player's commercial
 * and skip buttons.
 */
package ir.jallavan.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ir.jallavan.vod.VodJobsTest.bootHome;
import static ir.jallavan.vod.VodJobsTest.find;
import static ir.jallavan.vod.VodJobsTest.top;
import static testing.TestViews.waitFor;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.ActionBar.BaseFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.domain.model.input.GetPlayInfoInput;
import ir.jallavan.vod.domain.model.output.GetListItemsOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.fragment.HomeVodFragment;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.presenter.MainClickHandler;
import standin.MessengerApiServer;
import testing.TestViews;

/** The rules the video jobs rest on: paging and cache, rows, impressions, reload, the player's timing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class VodRulesTest {

    /**
     * Stored as auth1 and passed to getImpressionBatches and getImpressions, so the server's
     * counts are read for this user only.
     */
    private static final String AUTH = "vod-rules-user";
    private MessengerApiServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test means impression counts start at zero. It also means that
        // stopping the server inside one test leaves the next test unaffected.
        server = new MessengerApiServer();
        String url = server.start(0);
        // commit writes the URL synchronously, so it is stored before the controller is used.
        ApplicationLoader.applicationContext.getSharedPreferences("data_center", Context.MODE_PRIVATE)
                .edit().putString("api.url", url).commit();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, AUTH);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Subscribes, then polls with waitFor until either a value or an error has arrived. An error
     * is rethrown as an AssertionError that carries the cause; otherwise the first value is
     * returned. Later values are ignored, and the subscription is never disposed.
     */
    private static <T> T first(Observable<T> observable) throws InterruptedException {
        List<T> items = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        observable.subscribe(items::add, errors::add);
        waitFor(() -> !items.isEmpty() || !errors.isEmpty());
        if (!errors.isEmpty()) {
            throw new AssertionError(errors.get(0));
        }
        return items.get(0);
    }

    private static ListObject list(String id) {
        // The id serves as both id and title; every other field is fixed, with the Media type and
        // the List show type.
        return new ListObject(id, id, null, ListObject.ListObjectType.Media, 0, 0, false, ListObject.ShowTypeEnum.List, false, null);
    }

    @Test
    public void listsArePagedByStartIdAndCachedPerList() throws Exception {
        VodController controller = VodController.getInstance(0);
        ListObject newMovies = list("new_movies");
        GetListItemsOutput page1 = first(controller.getListItems(newMovies, null, false));
        assertEquals(6, page1.getMedias().size());
        assertEquals("m7", page1.getNextStartId());
        assertTrue(page1.getHasContinue());

        GetListItemsOutput page2 = first(controller.getListItems(newMovies, "m7", false));
        assertEquals("Blue Orchard", page2.getMedias().get(0).getTitle());
        assertFalse(page2.getHasContinue());
        // the first page comes from the cache now, with the second page appended
        GetListItemsOutput cached = first(controller.getListItems(newMovies, null, false));
        // The same object cached for the first page is returned, grown in place: its 6 items plus
        // the 4 from page two make 10. Its hasContinue now follows the last page fetched.
        assertSame(page1, cached);
        assertEquals(10, cached.getMedias().size());
        assertFalse(cached.getHasContinue());

        // another list has its own entry, and a cleared cache asks the server again
        assertEquals(2, first(controller.getListItems(list("series"), null, false)).getMedias().size());
        controller.clearListItems();
        // After clearListItems the first page is fetched again and has its original six items, not
        // the ten that were cached before.
        assertEquals(6, first(controller.getListItems(newMovies, null, false)).getMedias().size());
    }

    @Test
    public void aRowTheServerRefusesIsAnErrorAndAnEmptyRowIsRemoved() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        VodController.getInstance(0).getListItems(list("no_such_list"), null, false).subscribe(o -> { }, errors::add);
        waitFor(() -> !errors.isEmpty());
        // The refusal reaches the subscriber as an error whose message is INVALID_INPUT.
        assertEquals("INVALID_INPUT", errors.get(0).getMessage());

        // the home listing has a "Continue watching" row, empty for a new account
        View screen = bootHome().screenView;
        // Waiting for Live first ensures the listing has been drawn; without it, the absence check
        // could pass before anything had loaded.
        waitFor(() -> TestViews.shows(screen, "Live"));
        assertFalse(TestViews.shows(screen, "Continue watching"));
    }

    @Test
    public void impressionsCollapsePerMediaAndListAndGoOutInBatchesOfMoreThanTwenty() throws Exception {
        bootHome();
        VodController controller = VodController.getInstance(0);
        ArrayList<VodMediaEntity> seen = new ArrayList<>();
        // The ids cycle through m2..m12 and then m1 (i % 12 + 1: i=1 gives m2, i=11 gives m12,
        // i=12 gives m1), each with its own track. The extra m2/track1 repeats the first entry.
        for (int i = 1; i <= 20; i++) {
            seen.add(media("m" + (i % 12 + 1), "track" + i));
        }
        seen.add(media("m2", "track1"));
        controller.addImpressions(seen);
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        // Twenty-one entries went in, but the repeated pair collapses to leave 20, which is not
        // more than twenty, so nothing is sent.
        assertEquals(0, server.getImpressionBatches(AUTH));

        controller.addImpressions(new ArrayList<>(List.of(media("m3", "track21"))));
        waitFor(() -> server.getImpressionBatches(AUTH) == 1);
        // One more entry makes 21 distinct impressions, which goes past twenty and sends them all
        // in one batch.
        assertEquals(21, server.getImpressions(AUTH).size());

        // a batch that cannot be sent is dropped, and no error is left unhandled (that would end the app)
        List<Throwable> unhandled = new ArrayList<>();
        // Errors that reach RxJava's global handler are collected instead of thrown, so a failed
        // send shows up in this list.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        server.stop();
        controller.addImpressions(new ArrayList<>(List.of(media("m4", "track22"))));
        controller.sendImpressions();
        // Advances both the looper and real time by about 8 s in total (32 × 250 ms), so any
        // delayed work from the failed send has run before the handler is reset.
        for (int i = 0; i < 32; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(250);
        }
        RxJavaPlugins.reset();
        assertEquals(List.of(), unhandled);
    }

    private static VodMediaEntity media(String id, String trackId) {
        // Gson fills media_id and title from the id; the player tests pass a null track id.
        VodMediaEntity media = ApplicationLoader.getGson().fromJson("{\"media_id\":\"" + id + "\",\"title\":\"" + id + "\"}", VodMediaEntity.class);
        media.setTrackId(trackId);
        return media;
    }

    @Test
    public void theHomeReloadsOnResumeOnlyWhenItsDataIsOld() throws Exception {
        HomeVodFragment home = bootHome();
        View screen = home.screenView;
        // a video started elsewhere puts a "Continue watching" row on the server's home listing
        MainClickHandler.openPlayerByMedia(media("m5", null), GetPlayInfoInput.TypeEnum.Main);
        BaseFragment player = top();
        waitFor(() -> find(player.screenView, PlayerView.class).getPlayer() != null);
        player.finishFragment();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Closing the player resumes the home screen, but its data is still recent, so there is no
        // reload and the new row does not appear yet.
        assertFalse(TestViews.shows(screen, "Continue watching"));

        Field updated = HomeVodFragment.class.getDeclaredField("lastUpdatedTime");
        updated.setAccessible(true);
        // Moves lastUpdatedTime, through reflection, to 21 minutes in the past. This shows that
        // data this old is reloaded on resume, but not where the limit lies.
        updated.setLong(home, System.currentTimeMillis() - 21 * 60 * 1000L);
        MainClickHandler.openPlayerByMedia(media("m6", null), GetPlayInfoInput.TypeEnum.Main);
        // Closing this player resumes the home screen, which now reloads and shows the row.
        top().finishFragment();
        waitFor(() -> TestViews.shows(screen, "Continue watching"));
    }

    @Test
    public void thePlayerKeepsTheCommercialAndSkipTimes() throws Exception {
        bootHome();
        MainClickHandler.openPlayerByMedia(media("s1e2", null), GetPlayInfoInput.TypeEnum.Main);
        BaseFragment screen = top();
        waitFor(() -> find(screen.screenView, PlayerView.class).getPlayer() != null);
        Player player = find(screen.screenView, PlayerView.class).getPlayer();
        tick();
        // s1e2 starts with its pre-roll file, s1e2_pre.mp4, before the episode itself.
        assertTrue(playing(player, "s1e2_pre.mp4"));
        player.seekTo(4000);
        tick();
        // At 4 s into the commercial Skip ad is still hidden; by 5 s it can be tapped.
        assertFalse(TestViews.shows(screen.screenView, "Skip ad"));
        player.seekTo(5000);
        tick();
        find(screen.screenView, "Skip ad").performClick();
        tick();
        // the commercial is shown once: back at 0 s the video goes on
        assertTrue(playing(player, "s1e2.mp4"));
        assertEquals(0, player.getCurrentPosition());

        player.seekTo(20_000);
        tick();
        find(screen.screenView, "Skip intro").performClick();
        // Checked before tick runs, so the tap alone has moved playback to 70 s.
        assertEquals(70_000, player.getCurrentPosition());
        tick();
        assertFalse(TestViews.shows(screen.screenView, "Skip intro"));

        // the commercial in the middle cannot be skipped
        player.seekTo(1_350_000);
        tick();
        // Seeking to 1,350 s switches to the middle commercial file.
        assertTrue(playing(player, "s1e2_mid.mp4"));
        player.seekTo(60_000);
        tick();
        // Even 60 s into this commercial no Skip ad shows.
        assertFalse(TestViews.shows(screen.screenView, "Skip ad"));

        // a video that needs a subscription shows the server's text instead
        screen.finishFragment();
        MainClickHandler.openPlayerByMedia(media("m12", null), GetPlayInfoInput.TypeEnum.Main);
        waitFor(() -> TestViews.shows(top().screenView, "Open Sky needs a subscription."));
        assertNotNull(top());
    }

    private static boolean playing(Player player, String file) {
        // Only the file name at the end of the path is compared, so the server's host and
        // directory do not matter.
        return player.getCurrentMediaItem().playbackProperties.uri.getPath().endsWith("/" + file);
    }

    private static void tick() {
        // Moves the looper clock forward 500 ms, running the main-thread work that falls due in
        // that span.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
