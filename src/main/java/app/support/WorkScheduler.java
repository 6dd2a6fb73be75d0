package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import app.tasks.SchedulerConfig;
import app.transport.DeliveryTarget;

/**
 * Schedules a target's next upload attempt as a JobScheduler job for JobInfoSchedulerService, one
 * job id per target, with the extras backendName, priority (the ordinal) and attempt.
 */
public final class WorkScheduler {
    public final Context context;
    public final SchedulerConfig config;

    public WorkScheduler(Context context, SchedulerConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Attempt 1 is a target's first upload and runs after 1 ms; later attempts back off from the
     * priority's base delay. Unless force, nothing is scheduled while a job for the target is
     * pending with this attempt or a later one (a running job counts as pending until it finishes,
     * so its own retry still goes through).
     */
    public final void schedule(DeliveryTarget target, int attempt, boolean force) {
        JobScheduler scheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int jobId = (target.backendName + "/" + target.priority.ordinal()).hashCode();
        JobInfo pending = scheduler.getPendingJob(jobId);
        if (!force && pending != null && pending.getExtras().getInt("attempt") >= attempt) {
            return;
        }
        SchedulerConfig config = this.config;
        long delay = config.computeNextDelay(target.priority, config.clock.getTime(), attempt, attempt <= 1);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("backendName", target.backendName);
        extras.putInt("priority", target.priority.ordinal());
        extras.putInt("attempt", attempt);
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(this.context, JobInfoSchedulerService.class))
                .setMinimumLatency(delay)
                .setExtras(extras)
                .build();
        scheduler.schedule(job);
    }
}
