/*
 * Exercises event upload under Robolectric against a real SQLite store. Rows are inserted straight
 * into the events table. NetworkRetryTask then runs an attempt through UploadCoordinator, and the
 * backend's answer decides whether rows are deleted, kept for retry, or counted as dropped. A
 * reschedule is observed through the first pending JobScheduler job and its "attempt" extra. Job
 * completion is observed through the shadow of JobInfoSchedulerService. DatabaseTask case 0 reads
 * back drop counts per transport, and case 1 runs cleanup.
 */
package app.tasks;

import static app.metrics.DropReason.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import app.jobs.SchedulerJob;
import app.metrics.MetricsSnapshot;
import app.tasks.UploadCoordinator.Backend;
import app.storage.EventStore;
import app.support.WorkScheduler;
import app.transport.DeliveryTarget;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The clock is pinned at 1000000 ms; with 600000 in the config, cleanup expects rows at
     * 100–300 to be too old and a row at 500000 to be kept.
     */
    EventStore store = new EventStore(ctx, "e.db", () -> 1000000L, new EventStore.Config(600000, 10));
    DeliveryTarget target = new DeliveryTarget("b", SchedulerJob.DEFAULT);
    /**
     * Starts as OK; tests reassign it between runs to change what the backend answers.
     */
    Backend backend = e -> Backend.OK;
    WorkScheduler ws = new WorkScheduler(ctx, new SchedulerConfig(store.clock,
            new HashMap(Map.of(SchedulerJob.DEFAULT, new BackoffValues(1000, 60000)))));
    /**
     * The lambda reads the backend field on every send, so reassigning backend after construction
     * still takes effect.
     */
    UploadCoordinator up = new UploadCoordinator(ctx, store, Map.of("b", (Backend) e -> backend.send(e)), ws);
    JobInfoSchedulerService svc = Robolectric.setupService(JobInfoSchedulerService.class);
    /**
     * Nearly all-null parameters; the tests only look at whether the service finished the job, not
     * at these values.
     */
    JobParameters params = new JobParameters(null, "", 1, null, null, null, 0, false, false, false, null, null, null);

    void add(String transport, long time) {
        ContentValues v = new ContentValues();
        v.put("backend_name", "b");
        v.put("priority", 0);
        v.put("transport_name", transport);
        v.put("timestamp_ms", time);
        // A one-byte payload; its content is never inspected.
        v.put("payload", new byte[1]);
        store.getDatabase().insert("events", null, v);
    }

    long count() {
        return DatabaseUtils.queryNumEntries(store.getDatabase(), "events");
    }

    int attempt() {
        // get(0) throws when nothing is pending, so a missing reschedule fails the test here.
        return ctx.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getExtras().getInt("attempt");
    }

    Map drops() {
        Map m = new HashMap();
        // Case 0 yields a MetricsSnapshot whose items are entries mapping each transport to its
        // per-reason counts. They are flattened into a map for an equality check.
        for (Object e : ((MetricsSnapshot) new DatabaseTask(store, 0).execute()).items) {
            m.put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        }
        return m;
    }

    void run(int attempt) {
        // TaskRunner case 0 over the service and params is the completion step; tests see it as
        // the job being finished.
        new NetworkRetryTask(up, target, attempt, new TaskRunner(0, svc, params)).run();
    }

    @After
    public void close() {
        store.close();
    }

    @Test
    public void cleanupRecordsOldEventsDroppedPerTransport() {
        add("t1", 100);
        add("t1", 200);
        add("t2", 300);
        add("t1", 500000);
        // Case 1 is cleanup and returns the number of rows removed, here the three old ones.
        assertEquals(3, new DatabaseTask(store, 1).execute());
        assertEquals(Map.of("t1", Map.of(MESSAGE_TOO_OLD, 2L), "t2", Map.of(MESSAGE_TOO_OLD, 1L)), drops());
        assertEquals(1, count());
    }

    @Test
    public void onlineAttemptUploadsAndFinishesJob() {
        add("t1", 900000);
        add("t1", 950000);
        run(1);
        assertEquals(0, count());
        assertTrue(shadowOf(svc).getIsJobFinished());
        // Everything was sent, so no reschedule is requested.
        assertFalse(shadowOf(svc).getIsRescheduleNeeded());
    }

    @Test
    public void offlineAttemptCleansUpAndReschedules() {
        add("t1", 100);
        add("t1", 900000);
        // With no active network the attempt cleans up the old row and reschedules with attempt 3,
        // one above the 2 given.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        run(2);
        assertEquals(3, attempt());
        assertEquals(1, count());
        assertTrue(shadowOf(svc).getIsJobFinished());
    }

    @Test
    public void lockedStoreReschedulesWithNextAttempt() {
        // A second store on the same file holds an open transaction. The first store, opened on
        // the next line before the lock is taken, can't write, so the attempt must reschedule as
        // attempt 5.
        EventStore other = new EventStore(ctx, "e.db", store.clock, store.config);
        store.getDatabase();
        other.getDatabase().beginTransaction();
        run(4);
        other.getDatabase().endTransaction();
        other.close();
        assertEquals(5, attempt());
        assertTrue(shadowOf(svc).getIsJobFinished());
    }

    @Test
    public void backendAnswerDecidesEventsFate() {
        // Seeds 5 earlier drops for t1, so the expected 7 shows that the two new drops add to the
        // existing count.
        store.recordDropped(5, INVALID_PAYLOD, "t1");
        add("t1", 900000);
        add("t1", 900001);
        add("t2", 900002);
        // A transient error keeps all three rows and schedules a retry as attempt 2.
        backend = e -> Backend.TRANSIENT_ERROR;
        run(1);
        int retry = attempt();
        long kept = count();
        // An invalid-payload answer deletes every row and records each one as dropped for its
        // transport.
        backend = e -> Backend.INVALID_PAYLOAD;
        run(1);
        assertEquals(2, retry);
        assertEquals(3, kept);
        assertEquals(0, count());
        assertEquals(Map.of("t1", Map.of(INVALID_PAYLOD, 7L), "t2", Map.of(INVALID_PAYLOD, 1L)), drops());
    }

    @Test
    public void eventsStoredDuringUploadGetNewJob() {
        add("t1", 900000);
        // The backend stores a new row mid-upload. That row survives, and a fresh job starts at
        // attempt 1 rather than continuing from 3.
        backend = e -> {
            add("t1", 990000);
            return Backend.OK;
        };
        run(3);
        assertEquals(1, count());
        assertEquals(1, attempt());
    }

    @Test
    public void pendingJobBlocksEarlierAttemptUnlessForced() {
        // A pending job at attempt 3 stays when an unforced schedule asks for attempt 2; only the
        // forced call replaces it.
        ws.schedule(target, 3, false);
        ws.schedule(target, 2, false);
        int kept = attempt();
        ws.schedule(target, 2, true);
        assertEquals(3, kept);
        assertEquals(2, attempt());
    }

    @Test
    public void failureStillFinishesJob() {
        add("t1", 900000);
        backend = e -> {
            throw new IllegalStateException();
        };
        // The exception escapes run, yet the job is still finished, so completion doesn't depend
        // on success.
        assertThrows(IllegalStateException.class, () -> run(1));
        assertTrue(shadowOf(svc).getIsJobFinished());
    }
}
