/*
 * Runs one delivery attempt for a target on behalf of an upload coordinator. It first purges
 * expired events through a guarded database task. It then uploads at once when the device reports
 * a connected network, or schedules the next attempt when it does not. A sync failure also
 * reschedules, with the attempt count raised by one, and the completion callback runs in every
 * case.
 */
package app.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.storage.EventStore;
import app.sync.SyncException;
import app.transport.DeliveryTarget;

import java.util.Objects;

public final class NetworkRetryTask implements Runnable {
    public final int attempt;
    public final UploadCoordinator owner;
    public final Runnable onComplete;
    public final DeliveryTarget request;

    public NetworkRetryTask(UploadCoordinator owner, DeliveryTarget request, int count, Runnable callback) {
        this.owner = owner;
        this.request = request;
        this.attempt = count;
        this.onComplete = callback;
    }

    // Cleans up old events, then uploads now when online or reschedules otherwise.
    @Override
    public final void run() {
        DeliveryTarget request = this.request;
        int attempt = this.attempt;
        Runnable onComplete = this.onComplete;
        UploadCoordinator owner = this.owner;
        EventStore store = owner.guard;
        try {
            EventStore store2 = owner.eventStore;
            Objects.requireNonNull(store2);
            // Kind 1 selects the age-based purge branch of the database task, run as a critical
            // section of the guard store.
            store.runCriticalSection(new DatabaseTask(store2, 1));
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) owner.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                store.runCriticalSection(new ScheduleRetry(owner, request, attempt));
            } else {
                owner.upload(request, attempt);
            }
        } catch (SyncException e) {
            // This retry is scheduled directly, not through a critical section.
            owner.workScheduler.schedule(request, attempt + 1, false);
        } finally {
            onComplete.run();
        }
    }
}
