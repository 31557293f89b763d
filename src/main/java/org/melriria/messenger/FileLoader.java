/*
 * Keeps one loader per account and, through static helpers, maps media kinds and file locations to
 * folders and file names in the app's private storage. loadFile downloads a url into the cache
 * folder on a pool of three threads shared by all accounts, and merges callers asking for the same
 * file name into one download. The two maps, guarded together by locking loadOperations, record
 * each running download and its waiting callbacks. cancelLoadFiles drops those entries and
 * interrupts the download, and a finished download removes its own entries before calling back.
 */
package org.melriria.messenger;

import android.content.Context;

import org.melriria.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/** Where media files live on the device, and the downloads that bring remote files there. */
public class FileLoader extends BaseController {

    public static final int MEDIA_DIR_IMAGE = 0;
    public static final int MEDIA_DIR_AUDIO = 1;
    public static final int MEDIA_DIR_VIDEO = 2;
    public static final int MEDIA_DIR_DOCUMENT = 3;
    public static final int MEDIA_DIR_CACHE = 4;

    /**
     * One slot per account number; a number at or beyond MAX_ACCOUNT_COUNT throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final FileLoader[] Instance = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];
    private static final ExecutorService loadExecutor = Executors.newFixedThreadPool(3);

    /** Running downloads by the name of the file they write. */
    private final ConcurrentHashMap<String, Future<?>> loadOperations = new ConcurrentHashMap<>();
    /** The callers waiting for each running download, by file name. */
    private final ConcurrentHashMap<String, ArrayList<Consumer<File>>> loadCallbacks = new ConcurrentHashMap<>();

    /**
     * Double-checked creation: the second read inside the lock keeps two threads from each
     * building a loader for the same account.
     */
    public static FileLoader getInstance(int num) {
        FileLoader localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (FileLoader.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new FileLoader(num);
                }
            }
        }
        return localInstance;
    }

    public FileLoader(int instance) {
        super(instance);
    }

    /** The folder for one kind of media (images, audio, video, documents) or the cache. */
    public static File getDirectory(int type) {
        Context context = ApplicationLoader.applicationContext;
        File dir;
        switch (type) {
            case MEDIA_DIR_IMAGE:
                dir = new File(context.getFilesDir(), "media/images");
                break;
            case MEDIA_DIR_AUDIO:
                dir = new File(context.getFilesDir(), "media/audio");
                break;
            case MEDIA_DIR_VIDEO:
                dir = new File(context.getFilesDir(), "media/video");
                break;
            case MEDIA_DIR_DOCUMENT:
                dir = new File(context.getFilesDir(), "media/documents");
                break;
            // MEDIA_DIR_CACHE and any unknown type both land in the app's cache folder.
            default:
                dir = context.getCacheDir();
                break;
        }
        // Creates the folder on every call so callers can write at once; the result is not
        // checked.
        dir.mkdirs();
        return dir;
    }

    public static File getPathToAttach(TLRPC.FileLocation location, boolean saveAsCache) {
        if (location == null) {
            return null;
        }
        // The name joins volume_id and local_id with an underscore, e.g. volume 12 and local 5
        // give 12_5.jpg.
        return new File(getDirectory(saveAsCache ? MEDIA_DIR_CACHE : MEDIA_DIR_IMAGE), location.volume_id + "_" + location.local_id + ".jpg");
    }

    public static File getPathToAttach(TLRPC.PhotoSize photoSize, boolean saveAsCache) {
        return photoSize == null ? null : getPathToAttach(photoSize.location, saveAsCache);
    }

    public static File getPathToAttach(TLRPC.VideoSize videoSize, String ext, boolean saveAsCache) {
        if (videoSize == null || videoSize.location == null) {
            return null;
        }
        TLRPC.FileLocation location = videoSize.location;
        // Same naming as photos but with the caller's extension, e.g. 12_5.mp4.
        return new File(getDirectory(saveAsCache ? MEDIA_DIR_CACHE : MEDIA_DIR_VIDEO), location.volume_id + "_" + location.local_id + "." + ext);
    }

    /** The size whose longer side is nearest to {@code side}; on a tie the bigger one. */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        TLRPC.PhotoSize closest = null;
        int closestDiff = Integer.MAX_VALUE;
        // Null entries are skipped, so an all-null list gives null. Example: sizes 90x90, 320x240
        // and 800x600 at side 500 give diffs 410, 180 and 300, so 320x240 wins; sizes 400 and 500
        // at side 450 tie at 50 and the 500 one is taken.
        for (TLRPC.PhotoSize size : sizes) {
            if (size == null) {
                continue;
            }
            int longer = Math.max(size.w, size.h);
            int diff = Math.abs(longer - side);
            if (closest == null || diff < closestDiff || diff == closestDiff && longer > Math.max(closest.w, closest.h)) {
                closest = size;
                closestDiff = diff;
            }
        }
        return closest;
    }

    /**
     * Downloads the url into the cache folder under fileName (unless it is there already) and
     * gives the file to onDone on a background thread; null when the download failed or was cancelled.
     */
    public void loadFile(String url, String fileName, Consumer<File> onDone) {
        File target = new File(getDirectory(MEDIA_DIR_CACHE), fileName);
        if (target.exists()) {
            onDone.accept(target);
            return;
        }
        // Created before the task so the task's finally block can check by identity that the maps
        // still hold its own entry.
        ArrayList<Consumer<File>> callbacks = new ArrayList<>();
        FutureTask<Void> future = new FutureTask<>(() -> {
            File result = null;
            // Bytes go to a .temp file that is renamed only when complete, so the target.exists()
            // check above never sees a partial download.
            File temp = new File(target.getPath() + ".temp");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any 2xx status such as 200 or 206 is read; other statuses leave result null.
                if (connection.getResponseCode() / 100 == 2) {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[16 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // cancelLoadFiles interrupts this thread, and this check between reads
                            // ends the copy at the next chunk.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                    if (temp.renameTo(target)) {
                        result = target;
                    }
                }
            } catch (Exception e) {
                FileLog.e(e, false);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // After a successful rename this file no longer exists; otherwise this removes the
                // partial data.
                temp.delete();
                synchronized (loadOperations) {
                    // Removes the entries only if they are still this download's, since a cancel
                    // followed by a new loadFile for the same name puts a different list there.
                    if (loadCallbacks.get(fileName) == callbacks) {
                        loadCallbacks.remove(fileName);
                        loadOperations.remove(fileName);
                    }
                }
            }
            // Callbacks run on the pool thread after the entries are gone, so a caller arriving
            // now starts a new download instead of joining this list.
            for (Consumer<File> callback : callbacks) {
                callback.accept(result);
            }
        }, null);
        // The check and both inserts happen under one lock, so two callers for the same name
        // cannot both start a download.
        synchronized (loadOperations) {
            ArrayList<Consumer<File>> running = loadCallbacks.get(fileName);
            if (running != null) {
                running.add(onDone);
                return;
            }
            callbacks.add(onDone);
            loadCallbacks.put(fileName, callbacks);
            loadOperations.put(fileName, future);
        }
        // Runs outside the lock; the entries are already in place, so callers arriving meanwhile
        // join this download.
        loadExecutor.execute(future);
    }

    /** Stops the downloads that write these file names. */
    public void cancelLoadFiles(ArrayList<String> fileNames) {
        if (fileNames == null) {
            return;
        }
        for (String name : fileNames) {
            Future<?> future;
            synchronized (loadOperations) {
                // Both maps are cleared under the same lock that loadFile uses; names with no
                // running download are ignored.
                future = loadOperations.remove(name);
                loadCallbacks.remove(name);
            }
            if (future != null) {
                future.cancel(true);
            }
        }
    }
}
