package app.async;

/** A listener told that a task finished. */
public interface TaskHandler {
    void onMessageReceived(PendingTask task);
}
