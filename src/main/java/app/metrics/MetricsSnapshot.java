package app.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.messaging.MutableRecord;

/**
 * The dropped-event counts read from the store: what the record held, fixed. Each item is a
 * Map.Entry of a log source and its HashMap of DropReason to Long count.
 */
public final class MetricsSnapshot {
    public final int version;
    public final Object header;
    public final List items;
    public final Object footer;
    public final String label;

    public MetricsSnapshot(MutableRecord record) {
        this.version = record.version;
        this.header = record.header;
        this.items = Collections.unmodifiableList(new ArrayList(record.items));
        this.footer = record.footer;
        this.label = record.label;
    }
}
