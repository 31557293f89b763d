/*
 * Wraps androidx.work Constraints behind a builder that offers only the required network type.
 * DelayedWorkRequest.Builder reads the built value through the package-private field.
 */
package work;

import androidx.work.Constraints;
import androidx.work.NetworkType;

/**
 * The conditions a scheduled job waits for.
 */
public class WorkConstraints {

    final Constraints constraints;

    private WorkConstraints(Constraints constraints) {
        this.constraints = constraints;
    }

    public static class Builder {
        /**
         * A network type that is never set stays at WorkManager's default, NOT_REQUIRED.
         */
        private final Constraints.Builder builder = new Constraints.Builder();

        public Builder setRequiredNetworkType(NetworkType networkType) {
            builder.setRequiredNetworkType(networkType);
            return this;
        }

        public WorkConstraints build() {
            return new WorkConstraints(builder.build());
        }
    }
}
