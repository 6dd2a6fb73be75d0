/*
 * Runs one of two SQLite jobs for an event store inside a single transaction, chosen by kind. Kind
 * 0 reads every row of the dropped-event table and folds it into a metrics snapshot through a
 * store callback. Any other kind counts the events older than the store's age limit for each
 * transport, records them as dropped, and deletes them. Both paths commit only after their work
 * finishes and always end the transaction, so a thrown error rolls the work back.
 */
package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import app.callbacks.StoreCallback;
import app.messaging.MutableRecord;
import app.metrics.DropReason;
import app.metrics.MetricsSnapshot;
import app.storage.EventStore;
import app.sync.CriticalSection;

public final class DatabaseTask implements CriticalSection {
    public final int kind;
    public final EventStore store;

    public DatabaseTask(EventStore store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public final Object execute() {
        int i = this.kind;
        EventStore store = this.store;
        switch (i) {
            case 0:
                // getClass() throws a NullPointerException when the store is null, before any
                // database work starts.
                store.getClass();
                // The builder starts empty and is passed with an empty map and the store into the
                // callback, whose return value is cast to the snapshot this case returns.
                MutableRecord builder = new MutableRecord(1, false);
                builder.header = null;
                builder.items = new ArrayList();
                builder.footer = null;
                builder.label = "";

                HashMap backendEventsBuilder = new HashMap();
                SQLiteDatabase db = store.getDatabase();
                db.beginTransaction();
                MetricsSnapshot eventsBackendResponse;
                try {
                    String rawQuery = "SELECT log_source, reason, events_dropped_count FROM log_event_dropped";
                    Cursor cursor = db.rawQuery(rawQuery, new String[0]);
                    eventsBackendResponse = (MetricsSnapshot) EventStore.withCursor(cursor, new StoreCallback(store, backendEventsBuilder, builder, 4));
                    // Reached only if the cursor callback returned normally; otherwise
                    // endTransaction in finally rolls the read back and the exception propagates.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                return eventsBackendResponse;
            default:
                // Records and deletes events older than the configured age limit.
                long now = store.clock.getTime();
                // Example: a clock time of 1,000,000 with maxAgeMs 600,000 gives a cutoff of
                // 400,000, and rows older than that are counted and removed.
                long cutoff = now - store.config.maxAgeMs;

                SQLiteDatabase db2 = store.getDatabase();
                db2.beginTransaction();
                try {
                    String countQuery = "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name";
                    // The count and the delete share this argument array, so both use one cutoff
                    // inside one transaction.
                    String[] limits = new String[]{String.valueOf(cutoff)};
                    Cursor cursor2 = db2.rawQuery(countQuery, limits);
                    try {
                        while (cursor2.moveToNext()) {
                            int count = cursor2.getInt(0);
                            String transport_name = cursor2.getString(1);
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transport_name);
                        }
                        // The cursor is closed before the delete runs, and the catch below closes
                        // it again on any throw before rethrowing.
                        cursor2.close();
                        int rowsDeleted = db2.delete("events", "timestamp_ms < ?", limits);
                        db2.setTransactionSuccessful();
                        // The deleted-row count is returned boxed as the task's result; it is zero
                        // when nothing is older than the cutoff.
                        return rowsDeleted;
                    } catch (Throwable th) {
                        cursor2.close();
                        throw th;
                    }
                } finally {
                    db2.endTransaction();
                }
        }
    }
}
