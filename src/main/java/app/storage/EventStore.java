package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.util.Iterator;

import app.callbacks.StoreCallback;
import app.clock.Clock;
import app.metrics.DropReason;
import app.sync.CriticalSection;
import app.sync.SyncException;

/**
 * The SQLite store of events waiting for upload and of dropped-event counts; it owns its schema.
 * A null name keeps the database in memory.
 */
public final class EventStore extends SQLiteOpenHelper {
    /** How old an event may grow before cleanup drops it, and how long to wait for the lock. */
    public static final class Config {
        public final long maxAgeMs;
        public final long lockTimeoutMs;

        public Config(long maxAgeMs, long lockTimeoutMs) {
            this.maxAgeMs = maxAgeMs;
            this.lockTimeoutMs = lockTimeoutMs;
        }
    }

    public final Clock clock;
    public final Config config;

    public EventStore(Context context, String name, Clock clock, Config config) {
        super(context, name, null, 1);
        this.clock = clock;
        this.config = config;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL,"
                + " transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB NOT NULL)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL,"
                + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    public final SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    // Adds count to the source's dropped count for the reason; a missing row starts at 0.
    public final void recordDropped(long count, DropReason reason, String logSource) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT OR IGNORE INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, 0)",
                    new Object[]{logSource, reason.getNumber()});
            db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                    new Object[]{count, logSource, reason.getNumber()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the section inside an exclusive transaction, committed when it returns. Throws
     * SyncException when the database stays locked past config.lockTimeoutMs.
     */
    public final Object runCriticalSection(CriticalSection section) {
        long deadline = System.nanoTime() + this.config.lockTimeoutMs * 1000000L;
        SQLiteDatabase db;
        while (true) {
            try {
                db = getDatabase();
                // beginTransaction opens an EXCLUSIVE transaction.
                db.beginTransaction();
                break;
            } catch (SQLiteDatabaseLockedException e) {
                if (System.nanoTime() >= deadline) {
                    throw new SyncException("The event store stayed locked", e);
                }
                SystemClock.sleep(50);
            }
        }
        try {
            Object result = section.execute();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public final Object inTransaction(StoreQuery query) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            Object result = query.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public static Object withCursor(Cursor cursor, StoreCallback callback) {
        try {
            return callback.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    // "(1,2)" for the ids 1 and 2.
    public static String toInClause(Iterable ids) {
        StringBuilder clause = new StringBuilder("(");
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            clause.append(it.next());
            if (it.hasNext()) {
                clause.append(',');
            }
        }
        return clause.append(')').toString();
    }
}
