/*
 * Stand-in for the Firebase JobDispatcher library (not served by any registry here): only the
 * members the project calls. GooglePlayDriver runs the scheduled JobService itself on the main
 * thread Handler, after the trigger's window start, and again after the retry back-off when the
 * service asks to be rescheduled. Constraints are recorded but not checked.
 */
package com.firebase.jobdispatcher;

/** A job to run: the JobService class, its tag, trigger and retry strategy. */
public final class Job implements JobParameters {

    final String tag;
    final Class<? extends JobService> service;
    final Trigger trigger;
    final int[] constraints;
    final boolean recurring;
    final RetryStrategy retryStrategy;
    int retries;

    private Job(Builder builder) {
        tag = builder.tag;
        service = builder.service;
        trigger = builder.trigger;
        constraints = builder.constraints;
        recurring = builder.recurring;
        retryStrategy = builder.retryStrategy;
    }

    public static final class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private int[] constraints = new int[0];
        private boolean recurring;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Job build() {
            if (tag == null || service == null) {
                throw new IllegalArgumentException("A job needs a tag and a service");
            }
            return new Job(this);
        }
    }
}
