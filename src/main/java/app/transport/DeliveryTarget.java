package app.transport;

import app.jobs.SchedulerJob;

/** Where a batch of events goes: the name of its backend and its delivery priority. */
public final class DeliveryTarget {
    public final String backendName;
    public final SchedulerJob priority;

    public DeliveryTarget(String backendName, SchedulerJob priority) {
        this.backendName = backendName;
        this.priority = priority;
    }
}
