package app.results;

import java.util.ArrayList;

/** Forwards a list of results to its receiver (TaskRunner kind 11). */
public final class ListForwarder {
    /** Takes the forwarded list. The library's caller hands it in. */
    public interface Receiver {
        void deliver(ArrayList list);
    }

    public final Receiver receiver;

    public ListForwarder(Receiver receiver) {
        this.receiver = receiver;
    }
}
