package app.async;

/** A continuation run with a finished task; what it returns is the next task's result. */
public interface TaskCallback {
    Object removeToken(PendingTask task);
}
