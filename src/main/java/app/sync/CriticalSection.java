package app.sync;

/** Work run while the event store's lock is held; returns its result. */
public interface CriticalSection {
    Object execute();
}
