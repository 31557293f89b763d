package ir.jallavan.rghapp.rubinoPostSlider;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Tracks rubino download bytes: aggregate image and video bytes, and per-file video stats. */
public class RubinoDownloadStats {

    private static final AtomicLong videoBytes = new AtomicLong(0);
    private static final AtomicLong imageBytes = new AtomicLong(0);

    private static final ConcurrentHashMap<String, VStat> videoFiles = new ConcurrentHashMap<>();

    /**
     * Set only when aggregate stats are enabled, which is never, so it stays null.
     */
    private static volatile PhotoViewerObject currentVideo;

    // Aggregate stats are off; per-file stats are always collected.
    private static boolean enabled() {
        return false;
    }
    private static boolean perFileEnabled() {
        return true;
    }

    private static final class VStat {
        final AtomicLong downloaded = new AtomicLong(0);
        volatile long realTotal;     // Real total size of the file
        volatile boolean watched;    // The user played this file
    }

    public static void setCurrentVideo(PhotoViewerObject obj) {
        if (!enabled()) return;
        currentVideo = obj;
    }

    public static void addImageBytes(long n) {
        if (!enabled()) return;
        if (n > 0) imageBytes.addAndGet(n);
    }

    private static VStat vstat(String fileKey) {
        // All null keys share a single "?" entry.
        if (fileKey == null) fileKey = "?";
        // Beyond 256 keys, new keys get a throwaway stat. Their bytes are lost, and
        // getDownloadedBytesForFile returns 0 for them.
        VStat s = videoFiles.get(fileKey);
        if (s == null) {
            // Map is full: hand out an untracked stat
            if (videoFiles.size() >= 256) return new VStat();
            s = new VStat();
            // putIfAbsent makes concurrent callers for one key share one stat; the loser adopts
            // the winner's.
            VStat prev = videoFiles.putIfAbsent(fileKey, s);
            if (prev != null) s = prev;
        }
        return s;
    }

    // Count chunk bytes per file regardless of the aggregate toggle.
    public static void recordVideoChunk(String fileKey, long bytes) {
        if (!perFileEnabled() || bytes <= 0) return;
        vstat(fileKey).downloaded.addAndGet(bytes);
        if (enabled()) videoBytes.addAndGet(bytes);
    }

    // Record the real total size of the file.
    public static void recordVideoTotalSize(String fileKey, long realTotal) {
        if (!perFileEnabled()) return;
        if (realTotal > 0) vstat(fileKey).realTotal = realTotal;
    }

    // Mark that the user played this file.
    public static void markVideoWatched(String fileKey) {
        if (!perFileEnabled()) return;
        if (fileKey != null) vstat(fileKey).watched = true;
    }

    public static long getDownloadedBytesForFile(String fileKey) {
        if (fileKey == null) return 0;
        VStat s = videoFiles.get(fileKey);
        return s == null ? 0 : s.downloaded.get();
    }

    public static void clearFile(String fileKey) {
        // Entries are removed only while aggregate stats are off, which is always.
        // RubinoLoadMetrics.record calls this after reading the bytes.
        if (fileKey != null && !enabled()) videoFiles.remove(fileKey);
    }

    /**
     * Example: 1536 gives "1.5 KB" and 5242880 gives "5.00 MB". Locale.US keeps the decimal point
     * a '.'.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.2f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }
}
