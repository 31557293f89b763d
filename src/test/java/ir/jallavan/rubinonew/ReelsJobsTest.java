/*
 * Exercises the feed's suggested-reels and suggested-profiles strips against a local
 * SocialApiServer. Through SocialData, a creator on account 1 posts two reels and a friend on the
 * same account follows the creator; the viewer on account 0 then follows the friend. After that,
 * the viewer's feed carries both suggestion parts. Each strip is placed in a Host fragment, filled
 * from its feed part, and driven by taps and a synthetic swipe. lookFor advances the main looper
 * so on-screen time can count toward impressions, which are checked on the server after the
 * screens are removed.
 */
package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.waitFor;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.FeedPart;
import ir.jallavan.rubinonew.model.api.FeedPartTypeEnum;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.velsavan.iptv.fragment.RubinoReelsHorizontalListViewWrapper;
import ir.velsavan.iptv.fragment.rubino.ReelItemCell;
import ir.velsavan.iptv.fragment.rubino.RubinoFeedHorizontalListViewWrapper;
import ir.velsavan.iptv.fragment.rubino.RubinoFeedProfileCell;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelCell;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelsFragment;
import standin.SocialApiServer;

/**
 * The feed's suggested reels and suggested profiles strips (shown in a host screen, as no
 * file opens them), the reels pager they open, like, follow, dismiss, and impressions on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class ReelsJobsTest {

    /**
     * Shared by the class's test, from startServer until stopServer.
     */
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

    /** A screen holding one view, as the feed would hold the strip. */
    public static class Host extends BaseFragment {
        final View content;

        Host(View content) {
            this.content = content;
        }

        @Override
        public View createView(Context context) {
            FrameLayout frame = new FrameLayout(context);
            frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return frame;
        }
    }

    @Test
    public void feedStripsOpenReelsLikeFollowDismissAndSendImpressions() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        RubinoCore me = SocialData.profile(0, "reels-me", "viewer");
        // on another account, the suggested creator with its reels, and a friend who follows it
        RubinoCore other = SocialData.profile(1, "reels-other", "creator");
        // Read before the friend profile is made on the same account; the read after that returns
        // the friend.
        RubinoProfileObject creator = other.getMyCurrentProfile();
        SocialData.reel(other, "first #dance");
        SocialData.reel(other, "second #dance");
        SocialData.profile(1, "reels-other", "friend");
        // This follow is made by the friend, who is account 1's current profile at this point.
        other.doFollowUnfollowAction(creator, null, null);
        RubinoProfileObject friend = other.getMyCurrentProfile();
        waitFor(() -> other.isProfileFollowed(creator));
        // Sets the selected account back to 0, the viewer's account, before the viewer follows the
        // friend.
        UserConfig.selectedAccount = 0;
        me.doFollowUnfollowAction(friend, null, null);
        waitFor(() -> me.isProfileFollowed(friend));

        AtomicReference<RubinoPostList> feed = new AtomicReference<>();
        // Each poll subscribes again, because the feed carries both suggestion parts only once the
        // follows are in place; every subscription is added to the activity's composite
        // disposable.
        waitFor(() -> {
            activity.mainCompositeDisposable.add(me.getFeedDataObservable(null, 0).subscribe(feed::set));
            // Exactly two parts are expected: suggested reels and suggested profiles.
            return feed.get() != null && feed.get().getFeedParts().size() == 2;
        });
        FeedPart reelsPart = part(feed.get(), FeedPartTypeEnum.SuggestedReelsPost);
        FeedPart profilesPart = part(feed.get(), FeedPartTypeEnum.SuggestedProfile);

        // the reels strip; a tap opens the reels pager on that reel with the related ones behind it
        RubinoReelsHorizontalListViewWrapper reels = new RubinoReelsHorizontalListViewWrapper(activity, activity.getLastFragment());
        Host reelsHost = new Host(reels);
        activity.presentFragment(reelsHost);
        reels.reelsHorizontalListView.addOrUpdateReelsList(reelsPart.getConvertedPostArray(), true);
        waitFor(() -> reels.reelsHorizontalListView.getChildAt(0) instanceof ReelItemCell);
        // Keeps the reel cells on screen for two seconds so they count as seen.
        lookFor(2);
        // Tapping the second reel cell opens the pager on that reel.
        reels.reelsHorizontalListView.getChildAt(1).performClick();
        waitFor(() -> activity.getLastFragment() instanceof ReelsFragment);
        ReelsFragment pager = (ReelsFragment) activity.getLastFragment();
        List<ReelCell> cells = new ArrayList<>();
        waitFor(() -> collect(pager.fragmentView, ReelCell.class, cells).size() >= 1);

        // like the shown reel; the server counts it
        View like = (View) invoke(cells.get(0), "getLikeIv");
        like.performClick();
        PostObject liked = cells.get(0).getPostObject().getPost();
        AtomicReference<Long> likes = new AtomicReference<>();
        // Each poll re-reads the post by its id and the creator's profile id, until the server
        // reports exactly one like.
        waitFor(() -> {
            activity.mainCompositeDisposable.add(me.getPostsByIdsObservable(new ArrayList<>(List.of(new PostIDObject(liked.getId(), creator.getId()))))
                    .subscribe(list -> likes.set(list.getPosts().get(0).getPost().getPost_statistics().getLike_count())));
            return Long.valueOf(1).equals(likes.get());
        });

        // a leftward swipe on the reel opens its creator's profile
        lookFor(1);
        RecyclerView pages = collect(pager.fragmentView, RecyclerView.class, new ArrayList<>()).get(0);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag at y 800 from x 600 to 100 over 40 ms: a 500-pixel leftward swipe,
        // which should open the creator's profile.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 800, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 800, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 800, 0));
        waitFor(() -> activity.getLastFragment() instanceof RubinoProfileActivity);

        // the profiles strip suggests the creator (followed by my friend): follow, then dismiss
        List<RubinoProfileObject> removed = new ArrayList<>();
        RubinoFeedHorizontalListViewWrapper profiles = new RubinoFeedHorizontalListViewWrapper(activity, new RubinoFeedHorizontalListViewWrapper.Callback() {
            @Override
            public void itemRemoved(RubinoProfileObject profileObject) {
                removed.add(profileObject);
            }

            @Override
            public void onNoItemsInList(int positionInParentRecyclerView) {
            }
        });
        activity.presentFragment(new Host(profiles));
        profiles.recyclerListView.addOrUpdateProfileList(profilesPart.getSuggested_profiles(), true, 3);
        waitFor(() -> profiles.recyclerListView.getChildAt(0) instanceof RubinoFeedProfileCell);
        lookFor(2);
        // The first cell is expected to be the creator, suggested because the viewer's friend
        // follows it.
        RubinoFeedProfileCell cell = (RubinoFeedProfileCell) profiles.recyclerListView.getChildAt(0);
        assertEquals(creator.getId(), cell.profileObject.getProfile().getId());
        // The follow button is found by its resource id; afterwards the close icon dismisses the
        // suggestion.
        cell.findViewById(app.rbmain.a.R.id.button).performClick();
        waitFor(() -> me.isProfileFollowed(creator));
        cell.closeImageView.performClick();
        // Checked without waiting, so itemRemoved has to run during the close click itself.
        assertEquals(creator.getId(), removed.get(0).getId());

        // impressions of both strips are sent when they leave the window
        int before = server.getCallCount("addImpressionIds");
        // Removes the profiles host on top, then the reels pager and the reels host, taking both
        // strips out of the window.
        activity.removeFragment(activity.getLastFragment());
        activity.removeFragment(pager);
        activity.removeFragment(reelsHost);
        waitFor(() -> server.getCallCount("addImpressionIds") > before);
    }

    /** Lets the shown cells stay on screen for the seconds (their impression time). */
    private static void lookFor(int seconds) throws InterruptedException {
        // Four 250 ms steps per second, so lookFor(2) runs 8 steps and 2 s of looper time; each
        // step also sleeps 20 ms of real time so background work can progress.
        for (int i = 0; i < seconds * 4; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first feed part of the given type, and fails the test when there is none.
     */
    private static FeedPart part(RubinoPostList list, FeedPartTypeEnum type) {
        for (FeedPart part : list.getFeedParts()) {
            if (part.getType() == type) {
                return part;
            }
        }
        throw new AssertionError("no " + type + " part");
    }

    /**
     * Clears the target list first, so a list reused across polls holds only the latest walk.
     */
    static <T> List<T> collect(View view, Class<T> type, List<T> into) {
        into.clear();
        walk(view, type, into);
        return into;
    }

    /**
     * Depth-first, parent before children; the root itself is added when it matches.
     */
    private static <T> void walk(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    /**
     * Finds a no-argument method declared on the target's own class (inherited methods are not
     * found) and calls it past access checks.
     */
    static Object invoke(Object target, String method) throws Exception {
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
