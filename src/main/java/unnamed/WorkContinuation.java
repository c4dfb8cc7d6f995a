/*
 * Schedules a named periodic work as JobScheduler jobs whose id is the hash of the name. enqueue
 * defers everything to the manager's serial executor. There, a KEEP policy leaves an already
 * pending job alone. Otherwise each request is built into a persisted periodic job with its
 * worker, interval and flex, and scheduled under that same id.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import java.util.List;

/** Enqueues unique periodic work: one JobScheduler job per work name. */
public final class WorkContinuation {
    private final WorkManager manager;
    private final String name;
    private final ExistingWorkPolicy policy;
    private final List<PeriodicWorkRequest> requests;

    public WorkContinuation(WorkManager manager, String name, ExistingWorkPolicy policy, List<PeriodicWorkRequest> requests, int kind) {
        this.manager = manager;
        this.name = name;
        this.policy = policy;
        this.requests = requests;
    }

    /** Runs on the manager's serial executor, after any cancel queued before it. */
    public void enqueue() {
        manager.taskExecutor.serialExecutor.execute(() -> {
            JobScheduler scheduler = manager.scheduler();
            int id = WorkManager.jobId(name);
            // Under any other policy, scheduling the same id replaces the pending job, as
            // JobScheduler does for a reused id.
            if (policy == ExistingWorkPolicy.KEEP && scheduler.getPendingJob(id) != null) {
                return;
            }
            for (PeriodicWorkRequest request : requests) {
                WorkSpec spec = request.workSpec;
                JobInfo.Builder job = new JobInfo.Builder(id, new ComponentName(manager.context, spec.workerClass))
                        .setPeriodic(spec.intervalDuration, spec.flexDuration).setPersisted(true);
                // Only CONNECTED maps to a network requirement, and any other type leaves the job
                // with none.
                if (spec.constraints.networkType == NetworkType.CONNECTED) {
                    job.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                }
                scheduler.schedule(job.build());
            }
        });
    }
}
