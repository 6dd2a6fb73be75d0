/*
 * Both reads bind the same two arguments, the backend name and the priority's ordinal, and close
 * their cursor in a finally. The store field is not read by apply. Callers cast the result by the
 * kind they asked for.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.transport.DeliveryTarget;

/**
 * A read of one target's events, run by EventStore.inTransaction. kind 0 gives whether the target
 * has pending events (Boolean); kind 1 gives its pending events oldest first, an ArrayList of
 * ContentValues with _id (Long), transport_name, timestamp_ms (Long) and payload (byte[]).
 */
public final class StoreQuery {
    public final int kind;
    public final EventStore store;
    public final DeliveryTarget target;

    public StoreQuery(EventStore store, DeliveryTarget target, int kind) {
        this.store = store;
        this.target = target;
        this.kind = kind;
    }

    public final Object apply(SQLiteDatabase db) {
        // The priority is matched by ordinal, so HIGHEST binds "2"; reordering SchedulerJob's
        // constants changes which rows match.
        String[] args = new String[]{this.target.backendName, String.valueOf(this.target.priority.ordinal())};
        switch (this.kind) {
            case 0:
                // Only existence matters, so LIMIT 1 stops at the first matching row.
                Cursor found = db.rawQuery("SELECT 1 FROM events WHERE backend_name = ? AND priority = ? LIMIT 1", args);
                try {
                    return Boolean.valueOf(found.moveToFirst());
                } finally {
                    found.close();
                }
            // Any kind other than 0 gives the event list.
            default:
                Cursor cursor = db.rawQuery("SELECT _id, transport_name, timestamp_ms, payload FROM events"
                        + " WHERE backend_name = ? AND priority = ? ORDER BY timestamp_ms, _id", args);
                ArrayList events = new ArrayList();
                try {
                    while (cursor.moveToNext()) {
                        ContentValues event = new ContentValues();
                        // Column indexes follow the SELECT order.
                        event.put("_id", cursor.getLong(0));
                        event.put("transport_name", cursor.getString(1));
                        event.put("timestamp_ms", cursor.getLong(2));
                        event.put("payload", cursor.getBlob(3));
                        events.add(event);
                    }
                } finally {
                    cursor.close();
                }
                // No matching rows gives an empty list, which upload() takes as nothing to send.
                return events;
        }
    }
}
