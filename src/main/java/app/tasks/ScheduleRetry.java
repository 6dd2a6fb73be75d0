/*
 * Critical-section task that asks the coordinator's work scheduler to retry a delivery target at
 * the next attempt number, returning null as its result.
 */
package app.tasks;

import app.sync.CriticalSection;
import app.transport.DeliveryTarget;

public final class ScheduleRetry implements CriticalSection {
    public final int attempt;
    public final UploadCoordinator owner;
    public final DeliveryTarget event;

    public ScheduleRetry(UploadCoordinator owner, DeliveryTarget event, int attempt) {
        this.owner = owner;
        this.event = event;
        this.attempt = attempt;
    }

    @Override
    public final Object execute() {
        this.owner.workScheduler.schedule(this.event, this.attempt + 1, false);
        return null;
    }
}
