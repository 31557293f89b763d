package ir.jallavan.rubinonew;

import android.os.SystemClock;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.api.UploadingFileMetric;
import ir.velsavan.iptv.apiMessanger.ApiServerException;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.logger.MyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.VideoEditedInfo;

/**
 * Upload-lifecycle collector for an in-flight post upload, keyed by the post's rnd.
 *
 * <p>Driven from four hooks:
 * <ul>
 *   <li>{@link #start} — begins a session for a post.</li>
 *   <li>{@link #onStage} whenever the stage advances — times the
 *       convert/upload/publish buckets and remembers the current stage.</li>
 *   <li>{@link #onProgress} on progress ticks, feeding the stall watchdog.</li>
 *   <li>{@link #onSendingViewRendered} — the end marker for
 *       {@code ui_clear_ms} = now − publish-success, or −1 (UI desync).</li>
 * </ul>
 *
 * <p>Exactly one payload per upload attempt, built from one place
 * ({@link #record}). The whole subsystem is a no-op behind {@link #enabled()}.
 */
public final class RubinoUploadMetrics {

    /** No progress for this long marks a session stalled. */
    private static final long STALL_MS = 30_000L;

    /** Stall threshold while converting. */
    private static final long STALL_MS_CONVERTING = 60_000L;

    /** Added to STALL_MS: total no-progress time after which a stalled session is recorded as Failed/ClientError:Timeout. */
    private static final long FINALIZE_AFTER_STALL_MS = 270_000L;

    /**
     * The tick period bounds detection, so a 30s stall is flagged between 30s and 45s after the
     * last progress.
     */
    private static final long WATCHDOG_INTERVAL_MS = 15_000L;

    /** RND → session. */
    private static final ConcurrentHashMap<Integer, Session> sessions = new ConcurrentHashMap<>();

    /** RND → attempt counter, kept across retries until the upload succeeds or is cancelled. */
    private static final Map<Integer, Integer> attempts = new HashMap<>();

    /**
     * True from the first scheduled tick until a tick finds no sessions, so start() schedules at
     * most one tick chain.
     */
    private static volatile boolean watchdogRunning;

    /**
     * A session is guarded by its own monitor. It leaves the map exactly once, in finishAndRecord,
     * which is what produces its single payload.
     */
    private static final class Session {
        final int account;
        final int rnd;
        final long startMs;
        long lastProgressMs;

        RubinoDraftManager.RubinoSendingPost.SendingStatus currentStage;

        /**
         * -1 means the bucket was never entered; buildPayload turns it into null, while a measured
         * 0 is kept.
         */
        long convertMs = -1, uploadMs = -1, publishMs = -1, totalMs = -1;

        // open bucket: 0 none, 1 convert, 2 upload, 3 publish
        int openBucket;
        /**
         * -1 whenever openBucket is 0; closeBucket treats a negative value as nothing to close.
         */
        long bucketEnteredMs = -1;

        boolean stalled;
        String stalledStage;
        /**
         * Stays null unless the watchdog flagged a stall, so a session finalized without stalling
         * reports is_foreground as null.
         */
        Boolean foregroundAtStall;

        String outcome;          // Success | Failed | Cancelled
        String failedStage;
        String errorType;
        String errorDetail;
        Boolean foregroundAtOutcome;
        String attributedErrorType;

        // publish → UI-cleared
        long publishSuccessMs = -1;
        boolean awaitingUiClear;
        boolean uiDesync;
        long publishToUiClearMs = -1;

        String postType;
        int mediaCount, videoCount;
        long fileSizeBytes, videoDurationMs;
        boolean streamingUpload;
        /**
         * Overwritten by start() with the per-rnd counter.
         */
        int attemptCount = 1;

        Session(int account, int rnd) {
            this.account = account;
            this.rnd = rnd;
            this.startMs = now();
            // Staleness is measured from session start until the first stage or progress event.
            this.lastProgressMs = startMs;
            this.openBucket = 0;
            this.bucketEnteredMs = -1;
        }
    }

    /** Collection gate; see {@link RubinoMetricsConfig}. */
    private static boolean enabled() {
        return RubinoMetricsConfig.collectionAllowed();
    }

    /** Monotonic milliseconds; used for durations and the observer watermark. */
    private static long now() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // durations never go negative from clock adjustments.
        return SystemClock.elapsedRealtime();
    }

    // ========================================================================
    // lifecycle hooks
    // ========================================================================

    /**
     * Begin a session for {@code post}. A session still running for the same
     * rnd is finalized first.
     */
    public static void start(int account, RubinoDraftManager.RubinoSendingPost post) {
        if (!enabled() || post == null) {
            return;
        }
        int rnd = post.rnd;
        // Removing before finalizing means the old session's payload is sent once, as Failed, and
        // never mixed into the new attempt.
        Session previous = sessions.remove(rnd);
        if (previous != null) {
            finalizeUnterminated(previous);
        }
        int attemptCount;
        synchronized (attempts) {
            Integer prev = attempts.get(rnd);
            // The first start for an rnd gives 1; each restart before success or cancel adds one,
            // so a third try reports 3.
            attemptCount = (prev == null ? 0 : prev) + 1;
            attempts.put(rnd, attemptCount);
        }
        Session s = new Session(account, rnd);
        s.attemptCount = attemptCount;
        captureDimensions(s, post);
        sessions.put(rnd, s);
        // The watchdog stops itself when the map empties, so every new session has to re-arm it.
        ensureWatchdog();
    }

    /** Stage advance. Closes the previous bucket and opens the next. */
    public static void onStage(int account, RubinoDraftManager.RubinoSendingPost.SendingStatus stage) {
        Session s = sessionOf(account);
        if (s == null || stage == null) {
            return;
        }
        synchronized (s) {
            long now = now();
            // Any stage event counts as progress, including stages outside the timed buckets.
            s.lastProgressMs = now;
            int bucket = bucketOf(stage);
            if (bucket == 0) {
                return; // stage outside the timed buckets — no transition
            }
            s.currentStage = stage;
            // Moving between stages of the same bucket, such as uploadingFile to
            // uploadingThumbnail, keeps the bucket's timer running and only updates currentStage.
            if (bucket != s.openBucket) {
                closeBucket(s, now);
                s.openBucket = bucket;
                s.bucketEnteredMs = now;
            }
        }
    }

    private static int bucketOf(RubinoDraftManager.RubinoSendingPost.SendingStatus stage) {
        switch (stage) {
            case converting:
                return 1;
            case uploadingFile:
            case uploadingThumbnail:
            case uploadingCover:
            case uploadingCoverThumbnail:
                return 2;
            case sendingPost:
                return 3;
            default:
                return 0;
        }
    }

    private static void closeBucket(Session s, long now) {
        if (s.openBucket == 0 || s.bucketEnteredMs < 0) {
            return;
        }
        // Buckets accumulate across re-entries. For example, upload 4000ms, publish 1000ms, then
        // upload again for 2000ms gives uploadMs 6000.
        long duration = Math.max(0, now - s.bucketEnteredMs);
        switch (s.openBucket) {
            case 1:
                s.convertMs = (s.convertMs < 0 ? 0 : s.convertMs) + duration;
                break;
            case 2:
                s.uploadMs = (s.uploadMs < 0 ? 0 : s.uploadMs) + duration;
                break;
            case 3:
                s.publishMs = (s.publishMs < 0 ? 0 : s.publishMs) + duration;
                break;
        }
        s.openBucket = 0;
        s.bucketEnteredMs = -1;
    }

    private static boolean isForeground() {
        return !ApplicationLoader.mainInterfacePaused;
    }

    /** Progress tick; keeps the watchdog from flagging a stall. */
    public static void onProgress(int account) {
        Session s = sessionOf(account);
        if (s == null) {
            return;
        }
        synchronized (s) {
            s.lastProgressMs = now();
        }
    }

    /** Marks the session as using a streaming upload. */
    public static void onStreamingUpload(int account) {
        Session s = sessionOf(account);
        if (s != null) {
            synchronized (s) {
                s.streamingUpload = true;
            }
        }
    }

    // ========================================================================
    // error attribution hooks
    // ========================================================================

    /** A server status/status_det pair was reported. */
    public static void onServerError(int account, Object status, Object statusDetail) {
        if (status == null && statusDetail == null) {
            return;
        }
        // A single null half still records, appearing as "null" in the detail.
        attribute(account, "ServerError", status + " -> " + statusDetail);
    }

    /** Transport failure — detail is a compact "ClassName: message". */
    public static void onTransportError(int account, Throwable throwable) {
        attribute(account, classifyTransport(throwable), describe(throwable));
    }

    /**
     * Attributes a request error: an ApiServerException found in the cause
     * chain is recorded as a server error, anything else by transport
     * classification.
     */
    public static void onRequestError(int account, Throwable throwable) {
        ApiServerException server = findServerException(throwable);
        if (server != null) {
            onServerError(account, server.status, server.status_det);
        } else {
            onTransportError(account, throwable);
        }
    }

    /** Walks the cause chain for ApiServerException. */
    public static ApiServerException findServerException(Throwable throwable) {
        Throwable t = throwable;
        int guard = 0;
        // The 16-step cap ends the walk even on a cyclic cause chain that is longer than one link.
        while (t != null && guard++ < 16) {
            if (t instanceof ApiServerException) {
                return (ApiServerException) t;
            }
            Throwable cause = t.getCause();
            // A throwable whose cause is itself ends the chain here, instead of looping until the
            // guard runs out.
            t = (cause == t) ? null : cause;
        }
        return null;
    }

    /** Client-side file read failure. */
    public static void onFileReadError(int account, Throwable throwable) {
        attribute(account, "ClientError:FileRead", describe(throwable));
    }

    /** Explicit client-side bucket for call sites that already know theirs. */
    public static void onClientError(int account, String attributedErrorType, String detail) {
        attribute(account, attributedErrorType, detail);
    }

    private static void attribute(int account, String type, String detail) {
        Session s = sessionOf(account);
        if (s == null) {
            return;
        }
        synchronized (s) {
            // A null type, such as a non-IO transport failure, keeps any earlier type while the
            // detail is still replaced.
            if (type != null) {
                s.attributedErrorType = type; // last erred request before completion names the bucket
            }
            if (detail != null) {
                s.errorDetail = detail.length() > 200 ? detail.substring(0, 200) : detail;
            }
        }
    }

    private static String classifyTransport(Throwable throwable) {
        Throwable t = throwable;
        int guard = 0;
        while (t != null && guard++ < 16) {
            if (t instanceof IOException) {
                return "NetworkError";
            }
            Throwable cause = t.getCause();
            t = (cause == t) ? null : cause;
        }
        // A null return leaves the attributed type unchanged in attribute().
        return null; // nothing network-related in the chain
    }

    /** Root cause as "ClassName: message", truncated to 200. */
    private static String describe(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable t = throwable;
        for (int i = 0; i < 16; i++) {
            Throwable cause = t.getCause();
            // The cap returns the deepest cause reached within 16 steps, even if the chain goes
            // further.
            if (cause == null || cause == t) {
                break;
            }
            t = cause;
        }
        String clazz = t.getClass().getSimpleName();
        String message = t.getMessage();
        String text = (message == null || message.isEmpty()) ? clazz : clazz + ": " + message;
        return text.length() > 200 ? text.substring(0, 200) : text;
    }

    // ========================================================================
    // terminals
    // ========================================================================

    /** publish_post success: push outcome now; ui_clear_ms completes on the observer hook. */
    public static void onPublishSuccess(int account) {
        Session s = sessionOf(account);
        if (s == null) {
            return;
        }
        // Read before locking, so the UI-thread flag is sampled without holding the session
        // monitor.
        boolean foreground = isForeground();
        synchronized (s) {
            if (s.outcome != null) {
                return; // late/duplicate success event (e.g. cancel won the race)
            }
            long now = now();
            closeBucket(s, now);
            s.totalMs = now - s.startMs;
            s.foregroundAtOutcome = foreground;
            s.outcome = "Success";
            s.publishSuccessMs = now;
            // Only a foreground success waits for the UI clear; in the background the payload is
            // sent below with ui_clear_ms null.
            s.awaitingUiClear = foreground;
        }
        clearAttempts(s.rnd);
        if (!foreground) {
            finishAndRecord(s); // background: no UI clear to wait for — send now
            return;
        }
        // In the foreground keep the session alive so the observer hook can complete
        // ui_clear_ms; if it has not done so within 5s, record a UI desync.
        AndroidUtilities.runOnUIThread(() -> {
            Session ui = s;
            if (ui != null && ui.awaitingUiClear) {
                synchronized (ui) {
                    ui.awaitingUiClear = false;
                    ui.uiDesync = true;
                    ui.publishToUiClearMs = -1;
                }
                finishAndRecord(ui);
            }
        }, 5000L);
    }

    /** Failure: the given stage (or the current one) becomes failed_stage; error_type is the error string. */
    public static void onFail(int account, RubinoDraftManager.RubinoSendingPost.SendingStatus stage, String errorString) {
        fail(account, stage, errorString, false);
    }

    public static void onUploadFail(int account, RubinoDraftManager.RubinoSendingPost.SendingStatus stage, String errorString) {
        fail(account, stage, errorString, true);
    }

    private static void fail(int account, RubinoDraftManager.RubinoSendingPost.SendingStatus stage, String errorString, boolean fromUpload) {
        Session s = sessionOf(account);
        if (s == null) {
            return;
        }
        synchronized (s) {
            if (s.outcome != null) {
                return;
            }
            s.outcome = "Failed";
            s.foregroundAtOutcome = isForeground();
            String failedStage = UploadingFileMetric.stageOf(stage);
            s.failedStage = failedStage != null ? failedStage : UploadingFileMetric.stageOf(s.currentStage);
            long now = now();
            closeBucket(s, now);
            s.totalMs = now - s.startMs;
            // For example, an upload failure with attributed "NetworkError" reports NetworkError.
            // A non-upload failure with the string "Quota" keeps "Quota".
            String unknown = errorString == null ? "Unknown" : errorString;
            // an attributed error wins for upload failures and for failures without a known error string
            s.errorType = (s.attributedErrorType != null && (fromUpload || "Unknown".equals(unknown)))
                    ? s.attributedErrorType : unknown;
        }
        finishAndRecord(s);
    }

    /** Cancel: Cancelled finalization. If success raced ahead, demote it to desync instead. */
    public static void onCancel(int account) {
        Session s = sessionOf(account);
        if (s == null) {
            return;
        }
        synchronized (s) {
            // The success outcome is kept; a pending UI clear becomes ui_clear_ms -1, and the row
            // is sent now instead of waiting for the render or the timer.
            if ("Success".equals(s.outcome)) {
                // cancelled too late — telemetry desync, the success row stands
                if (s.awaitingUiClear) {
                    s.awaitingUiClear = false;
                    s.uiDesync = true;
                    s.publishToUiClearMs = -1;
                }
            } else {
                if (s.outcome != null) {
                    return;
                }
                s.outcome = "Cancelled";
                long now = now();
                closeBucket(s, now);
                s.totalMs = now - s.startMs;
                s.foregroundAtOutcome = isForeground();
                // Cancelled emits failed_stage:null (nobody failed), error_type:null
            }
        }
        // Cancel ends the retry series, so a later start for this rnd counts from 1 again.
        clearAttempts(s.rnd);
        finishAndRecord(s);
    }

    /**
     * Called after the sending-posts view of {@code account} was rendered.
     * Every session of that account still awaiting the UI clear whose rnd is
     * not in {@code promotedRnds} records ui_clear_ms as the time since
     * publish success.
     */
    public static void onSendingViewRendered(int account, Set<Integer> promotedRnds) {
        if (!enabled() || sessions.isEmpty()) {
            return;
        }
        for (Session s : sessions.values()) {
            // This is an unlocked pre-check. It is repeated under the lock because the 5s timer or
            // a cancel can clear the flag in between.
            if (!s.awaitingUiClear || s.account != account) {
                continue;
            }
            if (promotedRnds != null && promotedRnds.contains(s.rnd)) {
                continue; // wait for a later render
            }
            synchronized (s) {
                if (!s.awaitingUiClear) {
                    continue;
                }
                s.awaitingUiClear = false;
                s.uiDesync = false;
                s.publishToUiClearMs = now() - s.publishSuccessMs;
            }
            finishAndRecord(s);
        }
    }

    // ========================================================================
    // dimensions, watchdog, finalization
    // ========================================================================

    private static void captureDimensions(Session s, RubinoDraftManager.RubinoSendingPost post) {
        ArrayList<RGHMediaHelper.PhotoEntry> entries = post.entryList;
        // Null entries still count toward media_count; they only add nothing to size or videos.
        int media = (entries != null) ? entries.size() : 0;
        int videos = 0;
        long bytes = 0;
        long videoDurationMs = 0;
        if (entries != null) {
            for (RGHMediaHelper.PhotoEntry entry : entries) {
                if (entry == null) {
                    continue;
                }
                // Negative sizes are clamped so they cannot reduce the byte total.
                bytes += Math.max(0, entry.size);
                if (entry.isVideo) {
                    videos++;
                    videoDurationMs += durationMsOf(entry);
                }
            }
        }
        s.mediaCount = media;
        s.videoCount = videos;
        s.fileSizeBytes = bytes;
        s.videoDurationMs = videoDurationMs;
        s.postType = postTypeOf(post, media, videos);
    }

    /** Edited duration when known (divided by 1000), else the entry's duration multiplied by 1000. */
    private static long durationMsOf(RGHMediaHelper.PhotoEntry entry) {
        VideoEditedInfo editedInfo = entry.editedInfo;
        if (editedInfo != null && editedInfo.estimatedDuration > 0) {
            return editedInfo.estimatedDuration / 1000;
        }
        return Math.max(0, entry.duration) * 1000L;
    }

    private static String postTypeOf(RubinoDraftManager.RubinoSendingPost post, int media, int videos) {
        // Any multi-entry post is Carousel, even one that holds videos.
        if (media > 1) {
            return "Carousel";
        }
        // A single image posted as Reels is still reported as Video.
        if (post.show_type == PostTypeEnum.Reels || videos > 0) {
            return "Video";
        }
        return "Image";
    }

    /** Safe default for an un-terminated session: Failed + last known stage. */
    private static void finalizeUnterminated(Session s) {
        synchronized (s) {
            if (s.outcome == null) {
                s.outcome = "Failed";
                String failedStage = UploadingFileMetric.stageOf(s.currentStage);
                s.failedStage = failedStage != null ? failedStage : s.stalledStage;
                // Precedence is an explicit error, then an attributed one, then Timeout if the
                // watchdog flagged a stall, else Unknown.
                s.errorType = s.errorType != null ? s.errorType
                        : (s.attributedErrorType != null ? s.attributedErrorType
                        : (s.stalled ? "ClientError:Timeout" : "Unknown"));
                long now = now();
                closeBucket(s, now);
                s.totalMs = now - s.startMs;
                // This is null when the session never stalled, as when a restart replaces it.
                s.foregroundAtOutcome = s.foregroundAtStall;
            }
        }
        finishAndRecord(s);
    }

    /** The running session of the account (sessions are kept by rnd; the hooks name the account). */
    private static Session sessionOf(int account) {
        Session finished = null;
        for (Session s : sessions.values()) {
            if (s.account == account) {
                if (s.outcome == null) {
                    return s;
                }
                finished = s;
            }
        }
        return finished;
    }

    private static void clearAttempts(int rnd) {
        synchronized (attempts) {
            attempts.remove(rnd); // done: the RND may be reused by a fresh post
        }
    }

    private static void finishAndRecord(Session s) {
        // Only the caller that actually removes the session records it, so concurrent terminals
        // cannot send twice.
        if (sessions.remove(s.rnd) == null) {
            return; // already finished elsewhere
        }
        record(s);
    }

    private static void record(Session s) {
        // The gate is re-checked at send time, so a session started while enabled is dropped if
        // collection was turned off later.
        if (!enabled()) {
            return; // collection not allowed: the session is dropped
        }
        UploadingFileMetric metric = buildPayload(s);
        if (MyLog.isDebugAble) {
            MyLog.e("RubinoUpload", "upload-metric rnd=" + s.rnd + " status=" + metric.status
                    + " failedStage=" + metric.failed_stage + " error=" + metric.error_type
                    + " total=" + metric.total_ms + " convert=" + metric.convert_ms
                    + " upload=" + metric.upload_ms + " publish=" + metric.publish_ms
                    + " uiClear=" + metric.ui_clear_ms + " stalled=" + metric.stalled + "/" + metric.stalled_stage
                    + " media=" + metric.media_type);
        }
        RubinoClientMetrics.recordUploading(s.account, metric);
    }

    private static UploadingFileMetric buildPayload(Session s) {
        UploadingFileMetric metric = new UploadingFileMetric();
        metric.status = s.outcome;
        metric.failed_stage = s.failedStage;
        metric.error_type = s.errorType;
        metric.error_detail = s.errorDetail;
        metric.total_ms = positiveOrNull(s.totalMs);
        metric.attempts_count = s.attemptCount;
        metric.convert_ms = positiveOrNull(s.convertMs);
        metric.upload_ms = positiveOrNull(s.uploadMs);
        metric.publish_ms = positiveOrNull(s.publishMs);
        // -1 marks a desync, a success the UI never cleared, and is kept distinct from null, which
        // means not measured or not applicable.
        metric.ui_clear_ms = s.uiDesync ? Long.valueOf(-1L) : positiveOrNull(s.publishToUiClearMs);
        metric.stalled = s.stalled;
        metric.stalled_stage = s.stalledStage;
        metric.media_type = s.postType;
        metric.media_count = s.mediaCount;
        metric.file_size_bytes = s.fileSizeBytes;
        metric.is_streaming_upload = s.streamingUpload;
        metric.is_foreground = s.foregroundAtOutcome;
        metric.video_count = s.videoCount;
        metric.video_duration_ms = s.videoDurationMs;
        return metric;
    }

    private static Long positiveOrNull(long value) {
        // Zero is a real duration and is sent; only the -1 sentinel becomes null.
        return value >= 0 ? value : null;
    }

    private static void ensureWatchdog() {
        synchronized (RubinoUploadMetrics.class) {
            if (watchdogRunning) {
                return;
            }
            // Set before scheduling, so repeated start() calls on the same thread do not queue a
            // second tick chain.
            watchdogRunning = true;
        }
        AndroidUtilities.runOnUIThread(watchdogTick, WATCHDOG_INTERVAL_MS);
    }

    /**
     * Stall semantics: no progress for 30s (60s while converting) marks the
     * session stalled; measurement continues. A stalled session with no
     * progress for 300s in total is recorded as Failed/ClientError:Timeout with
     * failed_stage = the last known stage (or the stalled stage).
     */
    private static final Runnable watchdogTick = new Runnable() {
        @Override
        public void run() {
            long now = now();
            ArrayList<Session> dead = null;
            for (Session s : sessions.values()) {
                synchronized (s) {
                    // Sessions awaiting the UI clear are left to the 5s timer, and sessions that
                    // already have an outcome are skipped.
                    if (s.awaitingUiClear || s.outcome != null) {
                        continue; // terminal except the pending UI-clear close
                    }
                    RubinoDraftManager.RubinoSendingPost.SendingStatus stage = s.currentStage;
                    // currentStage is set only by timed-bucket stages, so a session that never
                    // reaches one is never flagged or timed out here.
                    if (stage == null) {
                        continue; // session exists but stages never began
                    }
                    // With STALL_MS 30000 and FINALIZE_AFTER_STALL_MS 270000, the timeout fires at
                    // 300000ms without progress, so 300s is logged.
                    long stale = now - s.lastProgressMs;
                    long threshold = (stage == RubinoDraftManager.RubinoSendingPost.SendingStatus.converting)
                            ? STALL_MS_CONVERTING : STALL_MS;
                    // The flag is sticky. Later progress does not clear it; it only pushes back
                    // the timeout.
                    if (!s.stalled && stale >= threshold) {
                        s.stalled = true;
                        s.stalledStage = UploadingFileMetric.stageOf(stage);
                        s.foregroundAtStall = isForeground();
                    }
                    // The flag is set earlier in the same pass, so a session already past 300s is
                    // flagged and finalized in one tick.
                    if (s.stalled && stale >= STALL_MS + FINALIZE_AFTER_STALL_MS) {
                        if (dead == null) {
                            dead = new ArrayList<>();
                        }
                        dead.add(s);
                    }
                }
            }
            // Finalizing happens after the scan, and it removes each session from the map and
            // records it.
            if (dead != null) {
                for (Session s : dead) {
                    RubinoUploadLog.w(s.rnd, "metrics", "no progress for "
                            + ((STALL_MS + FINALIZE_AFTER_STALL_MS) / 1000)
                            + "s at " + s.currentStage + " -> recorded as Failed/ClientError:Timeout");
                    finalizeUnterminated(s);
                }
            }
            // The chain stops when the map is empty; the next start() restarts it.
            synchronized (RubinoUploadMetrics.class) {
                if (sessions.isEmpty()) {
                    watchdogRunning = false;
                    return;
                }
            }
            AndroidUtilities.runOnUIThread(this, WATCHDOG_INTERVAL_MS);
        }
    };
}
