/*
 * Each getInstance call wraps the process-wide WorkManager in a new object. Jobs are addressed by
 * unique name, so cancelling takes the same name that was used to enqueue.
 */
package work;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

/**
 * Schedules and cancels named background jobs through WorkManager.
 */
public class WorkScheduler {

    private final WorkManager workManager;

    private WorkScheduler(WorkManager workManager) {
        this.workManager = workManager;
    }

    public static WorkScheduler getInstance(Context context) {
        return new WorkScheduler(WorkManager.getInstance(context));
    }

    /**
     * The policy decides what happens when work of that name is already pending: KEEP drops the
     * new request and REPLACE cancels the old one.
     */
    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, DelayedWorkRequest request) {
        workManager.enqueueUniqueWork(name, policy, request.request);
    }

    public void cancelUniqueWork(String name) {
        workManager.cancelUniqueWork(name);
    }
}
