/*
 * Wraps a WorkManager OneTimeWorkRequest behind its own builder, which takes input data,
 * constraints and a delay. build() yields the request object that WorkScheduler hands to
 * WorkManager by reading the package-private request field.
 */
package work;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;

import java.util.concurrent.TimeUnit;

/**
 * One run of a worker, started after a delay once its constraints hold.
 */
public class DelayedWorkRequest {

    /**
     * Package-private, so only the work package, namely WorkScheduler, reads it.
     */
    final OneTimeWorkRequest request;

    private DelayedWorkRequest(OneTimeWorkRequest request) {
        this.request = request;
    }

    public static class Builder {
        private final OneTimeWorkRequest.Builder builder;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            builder = new OneTimeWorkRequest.Builder(workerClass);
        }

        public Builder setInputData(Data data) {
            builder.setInputData(data);
            return this;
        }

        /**
         * Unwraps the androidx Constraints held by WorkConstraints.
         */
        public Builder setConstraints(WorkConstraints constraints) {
            builder.setConstraints(constraints.constraints);
            return this;
        }

        /**
         * The delay counts from enqueueing; the worker then still waits for its constraints to
         * hold.
         */
        public Builder setInitialDelay(long delay, TimeUnit unit) {
            builder.setInitialDelay(delay, unit);
            return this;
        }

        public DelayedWorkRequest build() {
            return new DelayedWorkRequest(builder.build());
        }
    }
}
