/*
 * Singleton that hands Android audio focus from one rubino listener to the next and mirrors system
 * focus changes onto the global rubino sound flag. request() makes a listener the owner, tells any
 * different previous owner it lost focus for good, and asks the system for transient focus only if
 * it is not already held. abandon(), detach() and releaseSession() clear the owner or session and
 * schedule a release 600 ms later, which abandons system focus only if no owner or session token
 * has appeared by then. System focus callbacks run on the UI thread and go to whichever listener
 * is the owner at that moment.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.UserConfig;

/**
 * Coordinates system audio focus for rubino items.
 *
 * One audible rubino item can own system focus at a time.
 *
 * If we already hold focus and another owner takes over, we do not ask the system again.
 */
public class RubinoAudioFocus {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile RubinoAudioFocus instance;
    public static RubinoAudioFocus getInstance() {
        RubinoAudioFocus local = instance;
        if (local == null) {
            synchronized (RubinoAudioFocus.class) {
                local = instance;
                if (local == null) {
                    instance = local = new RubinoAudioFocus();
                }
            }
        }
        return local;
    }
    private RubinoAudioFocus() {}

    /** Callback from the focus owner. */
    public interface Listener {
        void onRubinoAudioFocusGained();               // system focus came back
        void onRubinoAudioFocusLost(boolean isTransient); // system focus was lost
        void onRubinoAudioFocusDuck(boolean duck);     // duck request changed
    }

    /**
     * Null means no item owns audio, though system focus may still be held until the delayed
     * release runs.
     */
    private Listener owner;
    /**
     * Compared by identity in releaseSession, so only the exact object passed to holdSession ends
     * the session.
     */
    private Object sessionToken;
    private boolean focusHeld;
    /**
     * Set on a transient loss; while it is true, abandon() is ignored so the silenced owner can
     * resume on the next gain.
     */
    private boolean silencedByFocusLoss;
    /**
     * True only when this class muted the global sound, so a gain restores only sound that it
     * turned off itself.
     */
    private boolean turnedRubinoSoundOff;
    private AudioFocusRequest focusRequest;

    /**
     * Kept in a field so that requesting and abandoning focus before API 26 pass the same listener
     * instance.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = this::onAudioFocusChange;

    /**
     * One Runnable instance, so that cancelRunOnUIThread can remove a pending release scheduled
     * earlier.
     */
    private final Runnable releaseRunnable = this::releaseIfStillUnowned;

    /** Try to become the active rubino audio owner and return whether system focus is held. */
    public boolean request(Listener listener) {
        if (listener == null) {
            return false;
        }

        // A release scheduled by an earlier owner must not fire after this new request.
        AndroidUtilities.cancelRunOnUIThread(releaseRunnable);

        final Listener previous = owner;
        owner = listener;
        // The same listener requesting again is not notified; a replaced owner gets a
        // non-transient loss.
        if (previous != null && previous != listener) {
            silencedByFocusLoss = false;
            previous.onRubinoAudioFocusLost(false);
        }
        return acquireFocus();
    }

    /** Keep focus alive for a session even when no owner is set. */
    public void holdSession(Object token) {
        if (token == null) return;
        sessionToken = token;
        AndroidUtilities.cancelRunOnUIThread(releaseRunnable);
    }

    public void releaseSession(Object token) {
        if (token == null || sessionToken != token) return;
        sessionToken = null;
        AndroidUtilities.cancelRunOnUIThread(releaseRunnable);
        // The 600 ms delay lets a new request or holdSession cancel the release, so focus is not
        // abandoned and then requested again right away.
        AndroidUtilities.runOnUIThread(releaseRunnable, 600);
    }

    private boolean acquireFocus() {
        if (focusHeld) return true;
        final AudioManager am = getAudioManager();
        if (am == null) return false;
        int result;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Built once and reused, because abandonAudioFocusRequest must be given the same
                // request object.
                if (focusRequest == null) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .build())
                            .setOnAudioFocusChangeListener(focusChangeListener, new Handler(Looper.getMainLooper()))
                            .setWillPauseWhenDucked(false)
                            .build();
                }
                result = am.requestAudioFocus(focusRequest);
            } else {
                result = am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception e) {
            return false;
        }
        // Any result other than granted leaves focusHeld false, so the next call asks the system
        // again.
        focusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return focusHeld;
    }

    /** Current focus owner no longer needs audio. */
    public void abandon(Listener listener) {
        if (listener == null || owner != listener) return;
        // An owner silenced by a transient loss keeps ownership here; detach() is what drops it.
        if (silencedByFocusLoss) return;
        clearOwner();
    }

    /** Forget a listener even if it was silenced by a focus loss. */
    public void detach(Listener listener) {
        if (listener == null || owner != listener) return;
        clearOwner();
    }

    private void clearOwner() {
        owner = null;
        silencedByFocusLoss = false;
        AndroidUtilities.cancelRunOnUIThread(releaseRunnable);
        AndroidUtilities.runOnUIThread(releaseRunnable, 600);
    }

    private void releaseIfStillUnowned() {
        // A request or holdSession made during the delay sets owner or sessionToken, so the
        // release is skipped.
        if (owner != null || sessionToken != null) return;
        releaseFocus();
    }

    private void releaseFocus() {
        AndroidUtilities.cancelRunOnUIThread(releaseRunnable);
        // focusHeld is cleared before the system call, so a missing AudioManager or a thrown
        // exception still makes the next acquireFocus ask again.
        if (!focusHeld) return;
        focusHeld = false;
        final AudioManager am = getAudioManager();
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
            } else {
                am.abandonAudioFocus(focusChangeListener);
            }
        } catch (Exception ignored) {
        }
    }

    private void onAudioFocusChange(int focus) {
        AndroidUtilities.runOnUIThread(() -> {
            // The owner is read when the posted task runs, not when the system reported the
            // change.
            final Listener current = owner;
            // Without an owner, every change is dropped except a permanent loss, which drops the
            // session and abandons focus.
            if (current == null) {
                if (focus == AudioManager.AUDIOFOCUS_LOSS) {
                    sessionToken = null;
                    releaseFocus();
                }
                return;
            }
            switch (focus) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // A gain always ends ducking, but only an owner silenced by a transient loss
                    // is told focus came back.
                    current.onRubinoAudioFocusDuck(false);
                    if (silencedByFocusLoss) {
                        silencedByFocusLoss = false;
                        current.onRubinoAudioFocusGained();
                    }
                    turnRubinoSoundBackOn();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    current.onRubinoAudioFocusDuck(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // The owner is kept; on a later gain it is resumed and the muted sound is
                    // turned back on.
                    silencedByFocusLoss = true;
                    current.onRubinoAudioFocusLost(true);
                    turnRubinoSoundOff();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // State is cleared before the listener is notified, so a request made from
                    // inside the callback starts fresh.
                    owner = null;
                    sessionToken = null;
                    silencedByFocusLoss = false;
                    releaseFocus();
                    current.onRubinoAudioFocusLost(false);
                    turnRubinoSoundOff();
                    // Clearing this right after muting means a later gain will not turn the sound
                    // back on.
                    turnedRubinoSoundOff = false;
                    break;
            }
        });
    }

    private void turnRubinoSoundOff() {
        // If sound is already off, the flag stays unset, so a gain never turns on sound that this
        // class did not mute.
        if (!NewRubinoPostListActivity.isSoundOn) return;
        turnedRubinoSoundOff = true;
        postSoundState(false);
    }

    private void turnRubinoSoundBackOn() {
        if (!turnedRubinoSoundOff) return;
        turnedRubinoSoundOff = false;
        postSoundState(true);
    }

    private void postSoundState(boolean enabled) {
        // Updates the static flag and broadcasts the new state on two player channels for the
        // selected account.
        NewRubinoPostListActivity.isSoundOn = enabled;
        int account = UserConfig.selectedAccount;
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.playerAdjustVolume, enabled);
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.igtvPlayerAdjustVolume, enabled);
    }

    private AudioManager getAudioManager() {
        try {
            Context context = ApplicationLoader.applicationContext;
            // Null when there is no application context or the lookup throws; callers treat that
            // as a failed request.
            return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }
}
