package app.tasks;

/** The backoff timing of one priority: the base delay and the longest delay, in milliseconds. */
public final class BackoffValues {
    public final long baseDelay;
    public final long maxDelay;

    public BackoffValues(long baseDelay, long maxDelay) {
        this.baseDelay = baseDelay;
        this.maxDelay = maxDelay;
    }
}
