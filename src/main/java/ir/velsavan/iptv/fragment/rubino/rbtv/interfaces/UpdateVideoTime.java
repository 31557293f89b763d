package ir.velsavan.iptv.fragment.rubino.rbtv.interfaces;

/**
 * Handed to {@code ReelsFragment} by a screen that plays the same video, so that screen can be told
 * where playback stopped. The reels screen takes it in its constructors; no caller passes one yet.
 */
public interface UpdateVideoTime {
}
