/*
 * Holds a clock and per-job backoff values and derives the delay before a job's next run; equality
 * and hashing compare both fields.
 */
package app.tasks;

import java.util.HashMap;

import app.clock.Clock;
import app.jobs.SchedulerJob;

public final class SchedulerConfig {
    public final Clock clock;
    public final HashMap values;

    public SchedulerConfig(Clock clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    // Exponential backoff, kept between the elapsed-time floor and the configured maximum.
    public final long computeNextDelay(SchedulerJob job, long now, int responseCode, boolean firstAttempt) {
        // Floor for the delay: the given time minus the clock's current time, zero or negative
        // when now is not ahead of the clock.
        long minRetryDelay = now - this.clock.getTime();
        // Throws a NullPointerException when the job has no entry in the map.
        BackoffValues timing = (BackoffValues) this.values.get(job);
        long delay = timing.baseDelay;
        long first = firstAttempt ? 1 : delay;
        int attemptIndex = responseCode - 1;
        long second = first > 1 ? first : 2;
        double factor = Math.log(10000.0) / Math.log(second * attemptIndex);
        double h = Math.max(1.0, factor);
        // Example: baseDelay 30000, not the first attempt, responseCode 3 gives index 2 and a
        // factor below 1, so h is 1 and 30000 * 9 = 270000 before clamping; on a first attempt, 1
        // * 9 * about 6.64 gives 59.
        double exponential = first * Math.pow(3.0, attemptIndex) * h;
        // maxDelay is applied last, so it wins even over a larger floor.
        return Math.min(Math.max((long) exponential, minRetryDelay), timing.maxDelay);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof SchedulerConfig) {
                SchedulerConfig data = (SchedulerConfig) obj;
                if (this.clock.equals(data.clock)) {
                    if (this.values.equals(data.values)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = this.clock.hashCode();
        return this.values.hashCode() ^ (hash ^ 1000003) * 1000003;
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
