package app.jobs;

/** The delivery priorities of a target; SchedulerConfig holds the backoff timing of each. */
public enum SchedulerJob {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
