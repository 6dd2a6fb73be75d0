package app.async;

/** A task that callbacks are chained on and handed when it finishes. The task framework hands it in. */
public interface PendingTask {
}
