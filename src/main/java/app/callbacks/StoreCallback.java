package app.callbacks;

import android.database.Cursor;

import java.util.HashMap;

import app.messaging.MutableRecord;
import app.metrics.DropReason;
import app.metrics.MetricsSnapshot;
import app.storage.EventStore;

/**
 * A read of a cursor, run by EventStore.withCursor. kind 4 (the only kind) reads (log_source,
 * reason, count) rows, groups them per source in the map as HashMaps of DropReason to Long count,
 * adds the map's entries to the record's items and returns the record as a MetricsSnapshot.
 */
public final class StoreCallback {
    public final int kind;
    public final EventStore store;
    public final HashMap groups;
    public final MutableRecord record;

    public StoreCallback(EventStore store, HashMap groups, MutableRecord record, int kind) {
        this.store = store;
        this.groups = groups;
        this.record = record;
        this.kind = kind;
    }

    public final Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            String source = cursor.getString(0);
            int number = cursor.getInt(1);
            long count = cursor.getLong(2);
            HashMap perReason = (HashMap) this.groups.get(source);
            if (perReason == null) {
                perReason = new HashMap();
                this.groups.put(source, perReason);
            }
            // A reason number this build doesn't know is left out.
            for (DropReason reason : DropReason.values()) {
                if (reason.getNumber() == number) {
                    perReason.put(reason, Long.valueOf(count));
                }
            }
        }
        this.record.items.addAll(this.groups.entrySet());
        return new MetricsSnapshot(this.record);
    }
}
