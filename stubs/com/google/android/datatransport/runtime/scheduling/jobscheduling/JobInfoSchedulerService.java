// Stand-in for the outside transport runtime's job service, which can't be had here. It does not
// rebuild the runtime's dispatch: a started job has no work and ends at once.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The job service that WorkScheduler's jobs name. */
public class JobInfoSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
