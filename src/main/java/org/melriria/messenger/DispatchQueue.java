package org.melriria.messenger;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread that runs posted tasks in order. If its looper has been stopped
 * (e.g. by the host between runs), the next post starts a new thread.
 */
public class DispatchQueue {

    private final String name;
    private HandlerThread thread;
    private Handler handler;

    public DispatchQueue(String name) {
        this.name = name;
    }

    private synchronized Handler getHandler(boolean restart) {
        if (handler == null || restart) {
            thread = new HandlerThread(name);
            thread.setDaemon(true);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public boolean postRunnable(Runnable runnable) {
        return postRunnable(runnable, 0);
    }

    public boolean postRunnable(Runnable runnable, long delay) {
        if (post(getHandler(false), runnable, delay)) {
            return true;
        }
        return post(getHandler(true), runnable, delay);
    }

    private static boolean post(Handler handler, Runnable runnable, long delay) {
        return delay <= 0 ? handler.post(runnable) : handler.postDelayed(runnable, delay);
    }

    public void cancelRunnable(Runnable runnable) {
        getHandler(false).removeCallbacks(runnable);
    }
}
