/*
 * Downloads a post slide's media to its cache file on a background thread and posts
 * rubinoDownloadChanged once the file is in place. One loader exists per account, kept in a static
 * map. The loading map, keyed by the slide's file name, holds each running call: loadFile adds the
 * entry, the worker thread removes it when it ends, and cancelLoadFile removes it and cancels the
 * call.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.NotificationCenter;

/**
 * Loads the media of post slides to their files on disk ({@link PhotoViewerObject#getDownloadFile()}),
 * one loader per account. A load can be cancelled while it runs.
 */
public class FileLoaderRubinoPost {

    /**
     * Keyed by account number; every access goes through getInstance under this map's lock.
     */
    private static final SparseArray<FileLoaderRubinoPost> instances = new SparseArray<>();

    private final int account;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * File name to running call. A name present here means a load is in progress, so a second
     * loadFile for it does nothing.
     */
    private final ConcurrentHashMap<String, Call> loading = new ConcurrentHashMap<>();

    public static FileLoaderRubinoPost getInstance(int account) {
        synchronized (instances) {
            FileLoaderRubinoPost loader = instances.get(account);
            if (loader == null) {
                loader = new FileLoaderRubinoPost(account);
                instances.put(account, loader);
            }
            return loader;
        }
    }

    private FileLoaderRubinoPost(int account) {
        this.account = account;
    }

    /**
     * Starts loading the slide's file unless it is on disk or already loading. Once the file is
     * on disk, rubinoDownloadChanged is posted with the slide's file name.
     */
    public void loadFile(PhotoViewerObject object) {
        // A zero-length file at the target does not count as existing, so such a file is loaded
        // again.
        if (object == null || object.filePath == null || object.checkIsFileExist()) {
            return;
        }
        String name = object.getFileDownloadedName();
        if (loading.containsKey(name)) {
            return;
        }
        File target = object.getDownloadFile();
        Call call = client.newCall(new Request.Builder().url(object.filePath).build());
        // The entry is added before the thread starts, so a cancelLoadFile right after this call
        // finds the call.
        loading.put(name, call);
        new Thread(() -> {
            // The bytes go to a temp file first. The target only appears through the rename,
            // complete, because checkIsFileExist would take any non-empty partial file as done.
            // The thread id keeps two workers apart.
            File temp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    if (!temp.renameTo(target)) {
                        temp.delete();
                    } else {
                        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.rubinoDownloadChanged, name));
                    }
                }
            } catch (Exception e) {
                // A cancelled call makes execute or the read throw, and that case is not logged.
                // The part file is deleted either way.
                if (!call.isCanceled()) {
                    FileLog.e(e);
                }
                temp.delete();
            } finally {
                // The two-argument remove drops the entry only if it still maps to this call, so a
                // newer load of the same name started after a cancel keeps its entry.
                loading.remove(name, call);
            }
        }, "FileLoaderRubinoPost").start();
    }

    /** Stops the slide's running load, if any; a partly written file is dropped. */
    public void cancelLoadFile(PhotoViewerObject object) {
        if (object == null) {
            return;
        }
        // Removing the entry first lets a new loadFile for the slide start at once, while the
        // cancelled worker winds down.
        Call call = loading.remove(object.getFileDownloadedName());
        if (call != null) {
            call.cancel();
        }
    }
}
