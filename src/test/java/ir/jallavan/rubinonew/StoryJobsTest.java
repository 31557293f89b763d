/*
 * Checks stories with two accounts in one activity and a card for prompts. Account 0 ("teller")
 * posts a picture story and account 1 ("watcher") follows it. The watcher's feed, its story viewer
 * and cached story file are checked, then the teller's list of viewers, its archive, a report by
 * the watcher, and deletion. Expiry is checked through the rubino_files table, where opening the
 * viewer removes files past their time. UserConfig.selectedAccount is set to the account each step
 * acts as. The second test types a prompt into the Add Yours card and locks it.
 */
package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.waitFor;

import android.database.Cursor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.FileLoader;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.StoryObject;
import ir.velsavan.iptv.fragment.StoryFragment;
import ir.velsavan.iptv.fragment.StorySeenFragment;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.StoryListOfAProfileObject;
import ir.velsavan.iptv.story.addYours.AddYoursView;
import syviRel.proxy.IdStorage;
import standin.SocialApiServer;
import testing.TestViews;

/** Feed stories, viewing one (view counted, its file kept until it expires), viewers, archive, report, delete; the Add Yours card. */
@RunWith(RobolectricTestRunner.class)
public class StoryJobsTest {

    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void storyIsViewedCountedArchivedReportedAndDeleted() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        RubinoCore teller = SocialData.profile(0, "story-teller", "teller");
        RubinoProfileObject tellerProfile = teller.getMyCurrentProfile();
        StoryObject story = SocialData.story(teller);
        // profile also selects account 1, so from here the watcher is the selected account until
        // it is switched back.
        RubinoCore watcher = SocialData.profile(1, "story-watcher", "watcher");
        watcher.doFollowUnfollowAction(tellerProfile, null, null);
        waitFor(() -> watcher.isProfileFollowed(tellerProfile));

        // the watcher's feed stories hold the teller; its story viewer shows the story and counts the view
        AtomicReference<List<RubinoProfileObject>> tray = new AtomicReference<>();
        // Each round subscribes again, adding to the activity's disposables, until the feed
        // returns a non-empty list.
        waitFor(() -> {
            activity.mainCompositeDisposable.add(watcher.getFeedStories(null, null).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(output -> tray.set(output.data.getStoryProfiles())));
            return tray.get() != null && !tray.get().isEmpty();
        });
        assertEquals("teller", tray.get().get(0).getUsername());
        ArrayList<StoryListOfAProfileObject> list = new ArrayList<>();
        // A list holding one profile, opened at index 0.
        StoryListOfAProfileObject item = new StoryListOfAProfileObject(1);
        item.profileObject = tray.get().get(0).createOldProfile();
        list.add(item);
        StoryFragment viewer = new StoryFragment(list, 0);
        activity.presentFragment(viewer);
        // "1/1" means the first of one story is showing.
        waitFor(() -> TestViews.shows(viewer.fragmentView, "1/1"));
        // The viewer caches the story under "rubino_story_" plus its id in the cache directory.
        File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "rubino_story_" + story.getId());
        waitFor(file::exists);
        activity.removeFragment(activity.getLastFragment());

        // the teller sees who viewed it
        UserConfig.selectedAccount = 0;
        StorySeenFragment seen = new StorySeenFragment(true);
        activity.presentFragment(seen);
        waitFor(() -> TestViews.shows(seen.fragmentView, "watcher"));
        activity.removeFragment(seen);

        // archive, then a report hides it from the reporter only, then delete removes it
        AtomicReference<Integer> archived = new AtomicReference<>();
        activity.mainCompositeDisposable.add(teller.getMyArchivedStories(null, null).observeOn(AndroidSchedulers.mainThread())
                .subscribe(output -> archived.set(output.data.getStories().size())));
        // The archive holds the one story posted.
        waitFor(() -> Integer.valueOf(1).equals(archived.get()));
        UserConfig.selectedAccount = 1;
        watcher.reportStory(null, story.getId(), tellerProfile.getId(), 1);
        // The report reached the server once.
        waitFor(() -> server.getCallCount("reportRecord") == 1);
        // The reporter no longer gets the story, while the teller still sees its own one below.
        assertEquals(0, storiesOf(activity, watcher, tellerProfile.getId()));
        UserConfig.selectedAccount = 0;
        assertEquals(1, storiesOf(activity, teller, tellerProfile.getId()));
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        StoryController.getInstance(0).deleteStory(story.toLegacy(), new ir.aaap.messengercore.LoadListener<Boolean>() {
            @Override
            public void onDidLoad(Boolean done) {
                deleted.set(done);
            }

            @Override
            public void onError(Exception e) {
                // An error is recorded as false, so the assertion below fails at once instead of
                // polling on.
                deleted.set(false);
            }
        });
        waitFor(() -> deleted.get() != null);
        assertTrue(deleted.get());
        assertEquals(0, storiesOf(activity, teller, tellerProfile.getId()));

        // the viewed story's file is kept for a day; opening the story viewer deletes the files kept longer
        IdStorage.DataBaseHelper kept = IdStorage.getInstance().getDataBaseHelper();
        // In seconds, the unit of the expire_time compared below; over 23 hours ahead means the
        // file is kept about a day.
        long now = System.currentTimeMillis() / 1000;
        try (Cursor row = kept.getReadableDatabase().rawQuery("SELECT expire_time FROM rubino_files WHERE name = ?", new String[]{file.getName()})) {
            assertTrue(row.moveToFirst() && row.getLong(0) > now + 23 * 3600);
        }
        File old = new File(file.getParentFile(), "rubino_story_old");
        assertTrue(old.createNewFile());
        // A second file, registered as having expired one second ago.
        kept.addRubinoFile(old.getName(), now - 1);
        // Opening a viewer, even with no stories, sweeps expired files: the old one goes and the
        // unexpired viewed one stays.
        activity.presentFragment(new StoryFragment(new ArrayList<>(), 0));
        waitFor(() -> !old.exists());
        assertTrue(file.exists());
    }

    @Test
    public void addYoursCardTakesAPromptUntilLocked() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AddYoursView card = new AddYoursView(activity, AddYoursView.AddYoursMode.ADD_STORY);
        // Hosting the card in a presented fragment attaches it, and the 100 ms of looper time lets
        // it lay out.
        activity.presentFragment(new ReelsJobsTest.Host(card));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        card.getFocusEditText().setText("Your best sunset");
        assertEquals("Your best sunset", card.getTitle());
        // Locking disables the prompt's field, so it takes no more text.
        card.lockAddStoryMode(true);
        assertFalse(card.getFocusEditText().isEnabled());
    }

    /**
     * Counts the stories of profileId as the given core's account sees them.
     */
    private static int storiesOf(LaunchActivity activity, RubinoCore core, String profileId) throws InterruptedException {
        AtomicReference<Integer> count = new AtomicReference<>();
        activity.mainCompositeDisposable.add(core.getStories(null, profileId, null).observeOn(AndroidSchedulers.mainThread())
                .subscribe(output -> count.set(output.data.getStories().size())));
        waitFor(() -> count.get() != null);
        return count.get();
    }
}
