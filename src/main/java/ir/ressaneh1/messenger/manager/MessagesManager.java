package ir.ressaneh1.messenger.manager;

import androidx.work.ExistingWorkPolicy;

import ir.velsavan.iptv.workers.NotificationWorker;

import org.melriria.messenger.ApplicationLoader;

/**
 * Per-account sync of what the server holds for the user.
 */
public class MessagesManager {

    private static final MessagesManager[] instances = new MessagesManager[3];

    public static synchronized MessagesManager getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessagesManager(account);
        }
        return instances[account];
    }

    private final int currentAccount;

    private MessagesManager(int account) {
        currentAccount = account;
    }

    /** Polls the account's notifications now instead of at the next scheduled time. */
    public void syncUpdates() {
        NotificationWorker.enqueueWorker(ApplicationLoader.applicationContext, currentAccount, ExistingWorkPolicy.REPLACE, 0);
    }
}
