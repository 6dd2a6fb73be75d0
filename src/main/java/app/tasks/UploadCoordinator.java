package app.tasks;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.storage.EventStore;
import app.support.WorkScheduler;
import app.transport.DeliveryTarget;

/**
 * Uploads a target's pending events to the backend registered for its name, and deletes, drops or
 * reschedules them by the backend's answer. The one store serves as eventStore, guard and
 * metricsStore.
 */
public final class UploadCoordinator {
    /**
     * A backend that takes a target's events. The library's caller implements it and hands it in,
     * keyed by backend name, through UploadCoordinator's constructor.
     */
    public interface Backend {
        int OK = 0;
        int INVALID_PAYLOAD = 1;
        int TRANSIENT_ERROR = 2;

        /** events: StoreQuery kind 1's ContentValues; returns OK, INVALID_PAYLOAD or TRANSIENT_ERROR. */
        int send(ArrayList events);
    }

    public final Context context;
    public final EventStore eventStore;
    public final EventStore guard;
    public final EventStore metricsStore;
    public final WorkScheduler workScheduler;
    public final Map backends;

    public UploadCoordinator(Context context, EventStore store, Map backends, WorkScheduler workScheduler) {
        this.context = context;
        this.eventStore = store;
        this.guard = store;
        this.metricsStore = store;
        this.backends = backends;
        this.workScheduler = workScheduler;
    }

    // Events of a backend name with no registered backend are dropped as invalid.
    public final void upload(DeliveryTarget target, int attempt) {
        EventStore guard = this.guard;
        ArrayList events = (ArrayList) guard.runCriticalSection(new StoreQueryTask(this, target, 1));
        if (events.isEmpty()) {
            return;
        }
        Backend backend = (Backend) this.backends.get(target.backendName);
        int outcome = backend == null ? Backend.INVALID_PAYLOAD : backend.send(events);
        if (outcome == Backend.TRANSIENT_ERROR) {
            guard.runCriticalSection(new ScheduleRetry(this, target, attempt));
            return;
        }
        ArrayList ids = new ArrayList();
        for (Object event : events) {
            ids.add(((ContentValues) event).getAsLong("_id"));
        }
        guard.runCriticalSection(new ServiceHandler(0, this, ids));
        if (outcome != Backend.OK) {
            HashMap dropped = new HashMap();
            for (Object event : events) {
                String transport = ((ContentValues) event).getAsString("transport_name");
                Integer count = (Integer) dropped.get(transport);
                dropped.put(transport, count == null ? 1 : count + 1);
            }
            guard.runCriticalSection(new ServiceHandler(1, this, dropped));
        }
        // Events stored meanwhile get a new first attempt.
        if (((Boolean) guard.runCriticalSection(new StoreQueryTask(this, target, 0))).booleanValue()) {
            this.workScheduler.schedule(target, 1, true);
        }
    }
}
