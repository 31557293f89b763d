/*
 * Keeps a list of profile entries and two cursors, profileIndex into that list and storyIndex into
 * the stories list, which loadProfile refills for each profile from an asynchronous request.
 * Navigation goes through showNext, showPrevious and nextProfile, which either step storyIndex and
 * call showStory or step profileIndex and call loadProfile; running past the last profile, or
 * meeting a profile with no id, closes the screen. One main-thread Runnable, posted again every 50
 * ms, moves the progress bar and calls showNext once the elapsed time reaches the story's
 * duration; stopPlayback removes it and showStory posts it anew. Subclasses hook in through
 * onStoriesLoaded, onStoryShown, setPaused and the protected containerView.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLoader;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import ir.jallavan.rubinonew.model.api.story.GetStoriesOutput;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.RubinoProfileObject;
import ir.velsavan.iptv.model.StoryListOfAProfileObject;
import ir.velsavan.iptv.model.StoryObject;
import syviRel.proxy.IdStorage;
import syviRel.proxy.StoriesProxy;

/**
 * Shows the stories of one or more profiles full screen, one after another, starting with the
 * profile at startIndex. Each profile's stories are fetched with the social API's getStories
 * (the ids known for it, or all its current ones). A picture stays 5 s, a video until it ends; a
 * tap on the left third goes back, elsewhere forward. Each shown story is marked seen. After the
 * last story of the last profile the screen closes. A picture is shown from its file, loaded into
 * the cache folder and recorded in IdStorage until it expires; opening the screen deletes the
 * expired ones.
 */
public class StoryFragment extends BaseFragment {

    private static final int PICTURE_DURATION_MS = 5000;
    /**
     * Timer step; a picture of 5000 ms therefore takes 100 ticks to run out.
     */
    private static final int TICK_MS = 50;
    /** A story lives a day; its loaded file is kept as long. */
    private static final long FILE_LIFETIME_SECONDS = 24 * 3600;

    /**
     * Never null: a null list given to the constructor becomes an empty one, which makes
     * loadProfile close the screen.
     */
    private final ArrayList<StoryListOfAProfileObject> profiles;
    /**
     * Not range-checked; an out-of-range value makes getCurrentProfile return null, and
     * loadProfile then closes the screen.
     */
    private int profileIndex;
    /**
     * Stories of the current profile only, converted to the model this screen uses; refilled on
     * each loadProfile.
     */
    private final ArrayList<StoryObject> stories = new ArrayList<>();
    protected int storyIndex;

    private ImageView imageView;
    private VideoView videoView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView counterView;
    private ProgressBar progressBar;
    protected FrameLayout containerView;

    /**
     * Bound to the main looper, so tick runs on the UI thread like the view callbacks and may
     * touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long elapsedMs;
    /**
     * Zero means the length is not known yet (a video without a declared duration before it is
     * prepared); tick then does not advance.
     */
    private long durationMs;
    /**
     * Read by tick; while true the timer keeps rescheduling itself without advancing.
     */
    private boolean paused;
    /**
     * A picture adds 50 ms per tick, a playing video takes the player's position instead. Example:
     * a picture with durationMs 5000 after 40 ticks has elapsedMs 2000, and the bar shows 1000 *
     * 2000 / 5000 = 400 of 1000.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!paused && durationMs > 0) {
                if (videoView.getVisibility() != View.VISIBLE) {
                    elapsedMs += TICK_MS;
                } else if (videoView.isPlaying()) {
                    elapsedMs = videoView.getCurrentPosition();
                }
                // min caps the bar at 1000 when the player's position runs past the known
                // duration.
                progressBar.setProgress((int) (1000 * Math.min(elapsedMs, durationMs) / durationMs));
                if (elapsedMs >= durationMs) {
                    // Returns without posting again; showNext either posts a fresh tick through
                    // showStory or ends through nextProfile.
                    showNext();
                    return;
                }
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public StoryFragment(ArrayList<StoryListOfAProfileObject> profiles, int startIndex) {
        this.profiles = profiles != null ? profiles : new ArrayList<>();
        this.profileIndex = startIndex;
        // The screen is drawn full screen on a dark theme.
        isFullScreen = true;
        isForceBlackTheme = true;
    }

    @Override
    public boolean onFragmentCreate() {
        // Removes cached picture files whose stored expiry has passed before any new ones are
        // loaded here.
        StoriesProxy.checkExpiredStoriesFiles();
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        // No action bar; the header built below takes its place.
        actionBar = null;
        containerView = new FrameLayout(context);
        containerView.setBackgroundColor(Color.BLACK);
        fragmentView = containerView;

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        containerView.addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        videoView = new VideoView(context);
        videoView.setVisibility(View.GONE);
        // Once prepared, the player's real length replaces the length the story declared, when the
        // player knows it, so the bar matches the video.
        videoView.setOnPreparedListener(mp -> {
            if (mp.getDuration() > 0) {
                durationMs = mp.getDuration();
            }
        });
        // Both the end of a video and a playback error move on, so a broken video does not stall
        // the sequence.
        videoView.setOnCompletionListener(mp -> showNext());
        videoView.setOnErrorListener((mp, what, extra) -> {
            showNext();
            return true;
        });
        containerView.addView(videoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

        // Added after the image and video, so it lies above them and gets every tap; it consumes
        // all events and acts only on ACTION_UP. On a view 1080 px wide, a tap at x = 300 (below
        // 360) goes back.
        View touchView = new View(context);
        touchView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() < v.getWidth() / 3f) {
                    showPrevious();
                } else {
                    showNext();
                }
            }
            return true;
        });
        containerView.addView(touchView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is in thousandths, matching the 1000 * elapsed / duration in tick.
        progressBar.setMax(1000);
        header.addView(progressBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 4, 8, 8, 8, 0));

        LinearLayout profileRow = new LinearLayout(context);
        profileRow.setOrientation(LinearLayout.HORIZONTAL);
        profileRow.setGravity(Gravity.CENTER_VERTICAL);
        avatarView = new ImageView(context);
        profileRow.addView(avatarView, LayoutHelper.createLinear(32, 32, 0, 0, 8, 0));
        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTypeface(Theme.getRubinoTypeFaceRegular());
        profileRow.addView(nameView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        counterView = new TextView(context);
        counterView.setTextColor(Color.WHITE);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        profileRow.addView(counterView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        header.addView(profileRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 8, 12, 0));
        // The status bar height is in pixels; dividing by density turns it into the dp value that
        // the margins take, so the header starts below the status bar.
        containerView.addView(header, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 0, AndroidUtilities.statusBarHeight / AndroidUtilities.density, 0, 0));

        // Must follow the view setup, since loadProfile writes into nameView, avatarView and
        // counterView.
        loadProfile();
        return fragmentView;
    }

    /* Loading */

    protected RubinoProfileObject getCurrentProfile() {
        // Null for an out-of-range index, for example when the constructor was given one.
        if (profileIndex < 0 || profileIndex >= profiles.size()) {
            return null;
        }
        return profiles.get(profileIndex).profileObject;
    }

    /** Fetches the stories of the profile at profileIndex; a profile without any is skipped. */
    private void loadProfile() {
        // Cleared and stopped first, so a tick still pending from the previous profile cannot call
        // showNext against the new list.
        stories.clear();
        storyIndex = 0;
        stopPlayback();
        RubinoProfileObject profile = getCurrentProfile();
        // A profile without an id ends the whole screen rather than being skipped.
        if (profile == null || profile.id == null) {
            finishFragment();
            return;
        }
        nameView.setText(profile.username != null ? profile.username : profile.name);
        if (profile.full_thumbnail_url != null) {
            GlideHelper.loadCircle(getContext(), avatarView, profile.full_thumbnail_url);
        }
        counterView.setText("");
        // Stays null when no story ids are known for the profile, in which case the request asks
        // for all of its current stories.
        ArrayList<String> ids = null;
        StoryController.ProfileStoryInfo info = profiles.get(profileIndex).info;
        if (info != null && info.storyIdsObject != null && !info.storyIdsObject.isEmpty()) {
            ids = new ArrayList<>();
            for (StoryController.StoryIdObject idObject : info.storyIdsObject) {
                ids.add(idObject.id);
            }
        }
        // Captured so a reply that arrives after the user has moved on is dropped: a request made
        // for index 2 is ignored if the user has meanwhile gone back to index 1.
        final int requestedIndex = profileIndex;
        compositeDisposable.add(getRubinoCore().getStories(null, profile.id, ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetStoriesOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetStoriesOutput> output) {
                        if (requestedIndex != profileIndex) {
                            return;
                        }
                        // Only stories that have an id are kept, each converted to this screen's
                        // model.
                        List<ir.jallavan.rubinonew.model.StoryObject> loaded = output.data != null ? output.data.getStories() : null;
                        if (loaded != null) {
                            for (ir.jallavan.rubinonew.model.StoryObject story : loaded) {
                                if (story != null && story.getId() != null) {
                                    stories.add(story.toLegacy());
                                }
                            }
                        }
                        onStoriesLoaded();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request for the current profile skips that profile; a failed
                        // request for an old one is ignored.
                        if (requestedIndex == profileIndex) {
                            nextProfile();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /** Called once the current profile's stories are in; shows the first or skips the profile. */
    protected void onStoriesLoaded() {
        // No usable story: the profile is skipped, or the screen closes if it was the last one.
        if (stories.isEmpty()) {
            nextProfile();
        } else {
            showStory();
        }
    }

    protected StoryObject getCurrentStory() {
        // Null when the list is empty or the index is outside it.
        return storyIndex >= 0 && storyIndex < stories.size() ? stories.get(storyIndex) : null;
    }

    /* Showing */

    private void showStory() {
        StoryObject story = getCurrentStory();
        // Nothing to show, for example while the list is still loading; the timer is left as it
        // was.
        if (story == null) {
            return;
        }
        // The old video and timer are stopped before the views are switched to the new story.
        stopPlayback();
        counterView.setText((storyIndex + 1) + "/" + stories.size());
        elapsedMs = 0;
        progressBar.setProgress(0);
        if (story.story_type == StoryObject.StoryTypeEnum.Video && story.full_file_url != null) {
            // A declared duration of 15 (seconds) gives 15000 ms; zero leaves the length unknown
            // until the prepared listener sets it.
            durationMs = story.duration > 0 ? story.duration * 1000L : 0;
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(story.full_file_url));
            videoView.start();
        } else {
            durationMs = PICTURE_DURATION_MS;
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            loadPicture(story);
        }
        RubinoProfileObject profile = getCurrentProfile();
        if (profile != null) {
            // Marks the story seen, passing whether the profile is someone other than the current
            // one.
            boolean mine = profile.id.equals(getRubinoCore().getMyCurrentProfileId());
            StoryController.getInstance(currentAccount).addStorySeen(!mine, story.id, profile.id);
        }
        onStoryShown(story);
        // Removing first keeps a single tick chain running even if showStory is called again
        // before a tick fires.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * Loads the picture into the cache folder, records the file for {@link #FILE_LIFETIME_SECONDS}
     * (StoriesProxy.checkExpiredStoriesFiles deletes it after that) and shows it.
     */
    private void loadPicture(StoryObject story) {
        if (story.full_file_url == null) {
            return;
        }
        // The cache name depends only on the story id, so the same story always maps to the same
        // name.
        String name = "rubino_story_" + story.id;
        FileLoader.getInstance(currentAccount).loadFile(story.full_file_url, name, file -> {
            if (file == null) {
                return;
            }
            // The expiry is stored in epoch seconds, one day after the load finished.
            IdStorage.getInstance().getDataBaseHelper().addRubinoFile(name, System.currentTimeMillis() / 1000 + FILE_LIFETIME_SECONDS);
            AndroidUtilities.runOnUIThread(() -> {
                // The story may have changed during the load; the picture is shown only if this
                // exact object is still the current story.
                if (story == getCurrentStory()) {
                    GlideHelper.load(getContext(), imageView, file.getAbsolutePath());
                }
            });
        });
    }

    /** Called each time a story comes on screen. */
    protected void onStoryShown(StoryObject story) {
    }

    /**
     * Moves one story forward, or on to the next profile after the last one.
     */
    protected void showNext() {
        if (storyIndex + 1 < stories.size()) {
            storyIndex++;
            showStory();
        } else {
            nextProfile();
        }
    }

    /**
     * On the first story of a later profile it goes back to the previous profile, which
     * loadProfile opens at its first story; on the very first story it restarts that story.
     */
    private void showPrevious() {
        if (storyIndex > 0) {
            storyIndex--;
            showStory();
        } else if (profileIndex > 0) {
            profileIndex--;
            loadProfile();
        } else {
            showStory();
        }
    }

    /**
     * Stops playback, then loads the next profile or closes the screen after the last one.
     */
    private void nextProfile() {
        stopPlayback();
        if (profileIndex + 1 < profiles.size()) {
            profileIndex++;
            loadProfile();
        } else {
            finishFragment();
        }
    }

    private void stopPlayback() {
        handler.removeCallbacks(tick);
        // The player is stopped only when a video is showing.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
        }
    }

    /** Holds the current story (timer and video) while something covers it. */
    protected void setPaused(boolean value) {
        // Sets the flag first so tick holds even when no video is visible; a visible video is
        // paused or restarted as well, since its position drives elapsedMs.
        paused = value;
        if (videoView == null || videoView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (value) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }

    /**
     * Leaving the screen holds the current story's timer and video.
     */
    @Override
    public void onPause() {
        super.onPause();
        setPaused(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPaused(false);
    }

    @Override
    public void onFragmentDestroy() {
        // Stopping here removes the pending tick, so it cannot run against views of a destroyed
        // fragment.
        stopPlayback();
        super.onFragmentDestroy();
    }
}
