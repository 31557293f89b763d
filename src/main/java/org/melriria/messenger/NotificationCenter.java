/*
 * Routes events, numbered by the int constants, from posters to registered observers, keeping all
 * observer lists and delivery on the main thread; calls from other threads are re-posted there.
 * While any animation started with setAnimationInProgress is unfinished, an event that is not in
 * the allowed list of every active animation is queued. Queued events are replayed in order once
 * the last animation finishes. Animations may also make the global center broadcast
 * stopAllHeavyOperations and later startAllHeavyOperations. Each account slot has its own center,
 * and the global one passes -1 as the account to observers.
 */
package org.melriria.messenger;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Delivers events by id: every observer added for an id gets each event posted for it, on the
 * main thread. One center per account and one global center.
 */
public class NotificationCenter {

    /**
     * Counter for the event ids below: each constant takes the next value in declaration order, so
     * the ids run from 1 upward and are unique within the class; reordering the constants changes
     * their numbers.
     */
    private static int totalEvents = 1;

    public static final int aiFloatingSettingsChanged = totalEvents++;
    public static final int aiGeneratedImageLoaded = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int explorePlayerDidStartPlaying = totalEvents++;
    public static final int igtvPlayerAdjustVolume = totalEvents++;
    public static final int mainUserInfoChanged = totalEvents++;
    public static final int myInstaUploadProfileDone = totalEvents++;
    public static final int myInstaUploadProfilePhotoProgressView = totalEvents++;
    public static final int myInstaUploadProfileRefreshView = totalEvents++;
    public static final int myMessengerUploadProfileDone = totalEvents++;
    public static final int myMessengerUploadProfilePhotoProgressView = totalEvents++;
    public static final int myMessengerUploadProfileRefreshView = totalEvents++;
    public static final int newStreamMsgReceived = totalEvents++;
    public static final int onStreamMsgEnd = totalEvents++;
    public static final int onStreamMsgError = totalEvents++;
    public static final int onStreamMsgUpdate = totalEvents++;
    public static final int playerAdjustVolume = totalEvents++;
    public static final int rubinoAdminChanged = totalEvents++;
    public static final int rubinoBookmarkPostChanged = totalEvents++;
    public static final int rubinoCommentCountChangeNew = totalEvents++;
    public static final int rubinoDownloadChanged = totalEvents++;
    public static final int rubinoExploreTopicsUpdated = totalEvents++;
    public static final int rubinoLikeCommentChanged = totalEvents++;
    public static final int rubinoLikePostChanged = totalEvents++;
    public static final int rubinoMessageReceiverChanged = totalEvents++;
    public static final int rubinoMyProfileListUpdated = totalEvents++;
    public static final int rubinoMyProfileNotifCountChange = totalEvents++;
    public static final int rubinoPinCommentChanged = totalEvents++;
    public static final int rubinoPostDeleted = totalEvents++;
    public static final int rubinoPostEdited = totalEvents++;
    public static final int rubinoPostSent = totalEvents++;
    public static final int rubinoProfileDeleted = totalEvents++;
    public static final int rubinoProfileDidLoad = totalEvents++;
    public static final int rubinoProfileLoadingFailed = totalEvents++;
    public static final int rubinoProfileUpdated = totalEvents++;
    public static final int rubinoRelationStatusChanged = totalEvents++;
    public static final int rubinoRequestAnswered = totalEvents++;
    public static final int rubinoStorySent = totalEvents++;
    public static final int sessionListNeedReload = totalEvents++;
    public static final int startAllHeavyOperations = totalEvents++;
    public static final int startSpoilers = totalEvents++;
    public static final int stopAllHeavyOperations = totalEvents++;
    public static final int stopSpoilers = totalEvents++;
    public static final int streamSessionCreated = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int voiceTranscriptionReady = totalEvents++;

    private static final NotificationCenter[] Instance = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    private static volatile NotificationCenter globalInstance;

    private final int currentAccount;
    /**
     * Observer lists by event id, touched only on the main thread because addObserver,
     * removeObserver and postNotificationName move there first.
     */
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    /**
     * Active animations by index, each with the event ids it lets through; while this is empty no
     * event is held back.
     */
    private final HashMap<Integer, int[]> allowedNotifications = new HashMap<>();
    /**
     * Events held back during animations, in the order they were posted.
     */
    private final ArrayList<DelayedPost> delayedPosts = new ArrayList<>();
    /**
     * Indexes of active animations that sent stopAllHeavyOperations and still owe
     * startAllHeavyOperations.
     */
    private final ArrayList<Integer> heavyStoppingAnimations = new ArrayList<>();
    /**
     * Last animation index handed out, so the first call to setAnimationInProgress returns 1.
     */
    private int animationIndex;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static class DelayedPost {
        final int id;
        final Object[] args;

        DelayedPost(int id, Object[] args) {
            this.id = id;
            this.args = args;
        }
    }

    public static NotificationCenter getInstance(int num) {
        NotificationCenter localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new NotificationCenter(num);
                }
            }
        }
        return localInstance;
    }

    public static NotificationCenter getGlobalInstance() {
        NotificationCenter localInstance = globalInstance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = globalInstance;
                if (localInstance == null) {
                    // The global center uses account -1, which its observers receive as the
                    // account argument.
                    globalInstance = localInstance = new NotificationCenter(-1);
                }
            }
        }
        return localInstance;
    }

    public NotificationCenter(int account) {
        currentAccount = account;
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        if (!isMainThread()) {
            // Re-posted to the main thread so the SparseArray and its lists are never changed from
            // two threads at once.
            AndroidUtilities.runOnUIThread(() -> addObserver(observer, id));
            return;
        }
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        // Adding the same observer twice for an id is ignored, so it gets each event once.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        if (!isMainThread()) {
            AndroidUtilities.runOnUIThread(() -> removeObserver(observer, id));
            return;
        }
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    /** Delivers the event to the observers of the id; from another thread it is handed to the main thread first. */
    public void postNotificationName(int id, Object... args) {
        if (!isMainThread()) {
            postNotificationNameOnUIThread(id, args);
            return;
        }
        // Held back when an animation is active and not every active animation lists this id; the
        // stored args are replayed unchanged later.
        if (!allowedNotifications.isEmpty() && !isAllowedDuringAnimation(id)) {
            delayedPosts.add(new DelayedPost(id, args));
            return;
        }
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null || list.isEmpty()) {
            return;
        }
        // Iterates a copy so observers may add or remove observers while being notified; the
        // contains check skips any observer that an earlier one removed during this same delivery.
        for (NotificationCenterDelegate observer : new ArrayList<>(list)) {
            if (list.contains(observer)) {
                observer.didReceivedNotification(id, currentAccount, args);
            }
        }
    }

    public void postNotificationNameOnUIThread(int id, Object... args) {
        AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args));
    }

    /**
     * True only if every active animation's array contains the id, and a null array lets nothing
     * through. For example, with animations allowing {3, 5} and {5}, id 5 passes and id 3 is
     * delayed.
     */
    private boolean isAllowedDuringAnimation(int id) {
        for (int[] allowed : allowedNotifications.values()) {
            boolean found = false;
            if (allowed != null) {
                for (int a : allowed) {
                    if (a == id) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts an animation during which events not in {@code allowed} are held back until
     * {@link #onAnimationFinish(int)}; an unfinished animation of the old index is ended first.
     */
    public int setAnimationInProgress(int oldIndex, int[] allowed) {
        return setAnimationInProgress(oldIndex, allowed, true);
    }

    /**
     * Ends the oldIndex animation if it is still active, so a caller can pass its previous index
     * to restart; an unknown index such as 0 changes nothing there.
     */
    public int setAnimationInProgress(int oldIndex, int[] allowed, boolean stopHeavyOperations) {
        onAnimationFinish(oldIndex);
        animationIndex++;
        allowedNotifications.put(animationIndex, allowed);
        if (stopHeavyOperations) {
            heavyStoppingAnimations.add(animationIndex);
            // Sent on the global center rather than this one; onAnimationFinish sends the matching
            // start event with the same argument.
            getGlobalInstance().postNotificationName(stopAllHeavyOperations, 512);
        }
        return animationIndex;
    }

    public void onAnimationFinish(int index) {
        // Unknown or already finished indexes are ignored, so finishing an animation twice has no
        // further effect.
        if (!allowedNotifications.containsKey(index)) {
            return;
        }
        allowedNotifications.remove(index);
        if (heavyStoppingAnimations.remove(Integer.valueOf(index))) {
            getGlobalInstance().postNotificationName(startAllHeavyOperations, 512);
        }
        if (allowedNotifications.isEmpty()) {
            // The queue is copied and cleared before the replay, so if an observer starts a new
            // animation meanwhile, events it holds back land in the fresh queue instead of being
            // lost.
            ArrayList<DelayedPost> posts = new ArrayList<>(delayedPosts);
            delayedPosts.clear();
            for (DelayedPost post : posts) {
                postNotificationName(post.id, post.args);
            }
        }
    }

    /** Redraws the view whenever the interface is asked to update, while the view is attached. */
    public static void listenEmojiLoading(View view) {
        if (view == null) {
            return;
        }
        // One delegate per view, so the attach listener adds and removes the same object, and the
        // duplicate check in addObserver prevents a double registration.
        NotificationCenterDelegate delegate = (id, account, args) -> view.invalidate();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getGlobalInstance().addObserver(delegate, updateInterfaces);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                getGlobalInstance().removeObserver(delegate, updateInterfaces);
            }
        });
        // The listener fires only on later attach changes, so a view that is already attached is
        // registered here directly.
        if (view.isAttachedToWindow()) {
            getGlobalInstance().addObserver(delegate, updateInterfaces);
        }
    }
}
