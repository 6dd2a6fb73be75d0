package app.messaging;

import java.util.List;

/**
 * The members of a MetricsSnapshot while they are being filled in. version is the snapshot's
 * format version; sealed is kept as given (nothing here reads it).
 */
public final class MutableRecord {
    public final int version;
    public final boolean sealed;
    public Object header;
    public List items;
    public Object footer;
    public String label;

    public MutableRecord(int version, boolean sealed) {
        this.version = version;
        this.sealed = sealed;
    }
}
