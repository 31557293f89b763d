package ir.jallavan.rghapp.rubinoPostSlider;

import android.net.Uri;
import android.os.SystemClock;

import ir.jallavan.rubinonew.RubinoClientMetrics;
import ir.jallavan.rubinonew.RubinoMetricsConfig;
import ir.jallavan.rubinonew.model.api.LoadingFileMetric;
import ir.velsavan.iptv.logger.MyLog;

import org.melriria.messenger.UserConfig;

/**
 * Collects loading metrics for rubino video views.
 *
 *  startup_ms           = time to the first rendered frame.
 *  startup_buffering_ms = time spent buffering before the first frame.
 *  rebuffer_ms/count    = buffering after the first frame.
 *  downloaded_bytes     = chunk bytes recorded for the file (RubinoDownloadStats).
 *  watch_ms             = time actually playing.
 *
 * Measured per player (Session) and recorded once on finish.
 */
public class RubinoLoadMetrics {

    private static boolean enabled() {
        return RubinoMetricsConfig.collectionAllowed();
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    // Uses the "url" query parameter when present, otherwise the uri itself.
    private static String downloadKeyFromUri(String url) {
        // Example: "...?url=X" gives X. The result must match the key used by
        // RubinoDownloadStats.recordVideoChunk, or the bytes read 0.
        if (url == null) return null;
        try {
            String real = Uri.parse(url).getQueryParameter("url");
            return real != null ? real : url;
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * One rubino view session at one player. Start it where the player is attached,
     * feed it onFirstFrame/onState, and finish() it on release.
     */
    public static final class Session {
        private boolean active;
        private String surface;
        private String fileKey;
        private String downloadKey;
        private long startMs;

        /**
         * -1 means no first frame yet, and record sends it as null.
         */
        private long startupMs = -1;
        private boolean reachedFirstFrame;

        private boolean buffering;
        private long bufferingSinceMs;
        private long startupStallMs;
        private long rebufferMs;
        private int rebufferCount;

        private boolean playing;
        private long playingSinceMs;
        private long watchMs;


        public void start(String surface, String fileKey) {
            if (!enabled()) return;
            // Starting again on the same file keeps the counters. A different file first finishes
            // and records the old session.
            if (active) {
                // Same file: keep the running session.
                if (fileKey != null && fileKey.equals(this.fileKey)) return;
                finish();
            }
            reset();
            active = true;
            this.surface = surface;
            this.fileKey = fileKey;
            this.downloadKey = downloadKeyFromUri(fileKey);
            this.startMs = now();
        }

        public void onFirstFrame() {
            if (!active || reachedFirstFrame) return;
            reachedFirstFrame = true;
            // Measured from start(), so it includes startup buffering.
            startupMs = now() - startMs;
            // Buffering before the first frame counts as startup buffering;
            // restart the interval
            if (buffering) {
                // Restarting the interval makes the rest of this buffering count as rebuffer, but
                // rebufferCount is not raised for it. Example: buffering from 100 to 500 ms with
                // the first frame at 300 gives 200 startup and 200 rebuffer, count 0.
                startupStallMs += now() - bufferingSinceMs;
                bufferingSinceMs = now();
            }
        }

        public void onState(boolean playWhenReady, int playbackState) {
            if (!active) return;
            long t = now();
            boolean isBuffering = playbackState == 2; // buffering
            // Without playWhenReady, time paused in the ready state is not watch time.
            boolean isPlaying = playWhenReady && playbackState == 3; // ready

            // Intervals close only on transitions, so repeated calls with the same state add
            // nothing.
            if (buffering && !isBuffering) {
                long dur = t - bufferingSinceMs;
                if (reachedFirstFrame) {
                    rebufferMs += dur;
                } else {
                    startupStallMs += dur;
                }
            }
            if (!buffering && isBuffering) {
                bufferingSinceMs = t;
                if (reachedFirstFrame) {
                    // Counted when the rebuffer starts, so an interval still open at finish is
                    // counted too.
                    rebufferCount++;
                }
            }
            buffering = isBuffering;

            if (playing && !isPlaying) {
                watchMs += t - playingSinceMs;
            }
            if (!playing && isPlaying) {
                playingSinceMs = t;
            }
            playing = isPlaying;
        }

        /** Close open intervals and record (if real loading happened). Safe to call once more. */
        public void finish() {
            // After the first call active is false, so record runs at most once per start.
            if (!active) return;
            long t = now();
            if (buffering) {
                long dur = t - bufferingSinceMs;
                if (reachedFirstFrame) {
                    rebufferMs += dur;
                } else {
                    startupStallMs += dur;
                }
                buffering = false;
            }
            if (playing) {
                watchMs += t - playingSinceMs;
                playing = false;
            }
            active = false;
            record(this);
        }

        private void reset() {
            active = false;
            surface = null;
            fileKey = null;
            downloadKey = null;
            startMs = 0;
            startupMs = -1;
            reachedFirstFrame = false;
            buffering = false;
            bufferingSinceMs = 0;
            startupStallMs = 0;
            rebufferMs = 0;
            rebufferCount = 0;
            playing = false;
            playingSinceMs = 0;
            watchMs = 0;
        }
    }

    private static void record(Session s) {
        if (!enabled()) return;
        // Bytes are read and then cleared, so the next session of the same file starts from 0.
        // This happens even when the metric is dropped below.
        long downloaded = RubinoDownloadStats.getDownloadedBytesForFile(s.downloadKey);
        RubinoDownloadStats.clearFile(s.downloadKey);

        // No loading actually happened: don't send zeros, it just adds noise
        if (!s.reachedFirstFrame && s.watchMs == 0 && s.startupStallMs == 0) {
            return;
        }
        LoadingFileMetric m = new LoadingFileMetric();
        m.view_type = s.surface;
        // null rather than -1 when no frame was rendered.
        m.startup_ms = s.reachedFirstFrame ? Long.valueOf(s.startupMs) : null;
        m.startup_buffering_ms = s.startupStallMs;
        m.rebuffer_ms = s.rebufferMs;
        m.loading_count = s.rebufferCount;
        m.downloaded_bytes = downloaded;
        m.watch_ms = s.watchMs;
        m.reached_first_frame = s.reachedFirstFrame;

        if (MyLog.isDebugAble) {
            MyLog.e("RubinoLoad", m.view_type
                    + " startup=" + m.startup_ms + " startupBuffering=" + m.startup_buffering_ms
                    + " rebuffer=" + m.rebuffer_ms + "/" + m.loading_count
                    + " watch=" + m.watch_ms + " bytes=" + m.downloaded_bytes
                    + " firstFrame=" + m.reached_first_frame);
        }
        RubinoClientMetrics.recordLoading(UserConfig.selectedAccount, m);
    }
}
