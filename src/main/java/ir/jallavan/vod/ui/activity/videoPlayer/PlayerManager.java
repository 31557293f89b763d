/*
 * Static holder for at most one VodPlayerActivity: setCurrentPlayer replaces it, getCurrentPlayer
 * returns it or null, and clear drops the reference.
 */
package ir.jallavan.vod.ui.activity.videoPlayer;

public class PlayerManager {
    private static VodPlayerActivity currentVodPlayer = null;

    public static void setCurrentPlayer(VodPlayerActivity player) {
        currentVodPlayer = player;
    }

    public static VodPlayerActivity getCurrentPlayer() {
        return currentVodPlayer;
    }

    public static void clear() {
        currentVodPlayer = null;
    }
}
