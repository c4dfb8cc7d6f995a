package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import java.util.List;

/** Enqueues unique periodic work: one JobScheduler job per work name. */
public final class dr1 {
    private final nr1 manager;
    private final String name;
    private final yt policy;
    private final List<xt0> requests;

    public dr1(nr1 manager, String name, yt policy, List<xt0> requests, int kind) {
        this.manager = manager;
        this.name = name;
        this.policy = policy;
        this.requests = requests;
    }

    /** Runs on the manager's serial executor, after any cancel queued before it. */
    public void a() {
        manager.d.j.execute(() -> {
            JobScheduler scheduler = manager.scheduler();
            int id = nr1.jobId(name);
            if (policy == yt.KEEP && scheduler.getPendingJob(id) != null) {
                return;
            }
            for (xt0 request : requests) {
                WorkSpec spec = request.b;
                JobInfo.Builder job = new JobInfo.Builder(id, new ComponentName(manager.a, spec.workerClass))
                        .setPeriodic(spec.h, spec.i).setPersisted(true);
                if (spec.constraints.networkType == NetworkType.CONNECTED) {
                    job.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                }
                scheduler.schedule(job.build());
            }
        });
    }
}
