package app.sync;

/** Unchecked: the event store's lock could not be had in time. */
public final class SyncException extends RuntimeException {
    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
