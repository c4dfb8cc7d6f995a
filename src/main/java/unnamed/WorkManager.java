package unnamed;

import android.app.job.JobScheduler;
import android.content.Context;

/** The app's small work manager: unique periodic work on Android's JobScheduler. */
public final class WorkManager {
    private static WorkManager instance;
    public final Context context;
    public final Configuration configuration = new Configuration();
    public final TaskExecutor taskExecutor = new TaskExecutor();

    private WorkManager(Context context) {
        this.context = context;
    }

    /** The instance of the application (a new application, as in tests, gets a new one). */
    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new WorkManager(app);
        }
        return instance;
    }

    /** The job id that stands for the unique work of this name. */
    public static int jobId(String name) {
        return name.hashCode();
    }

    public JobScheduler scheduler() {
        return context.getSystemService(JobScheduler.class);
    }

    public void cancelUniqueWork(String name) {
        scheduler().cancel(jobId(name));
    }

    public static final class Configuration {
        public final Tracer tracer = new Tracer();
    }

    public static final class TaskExecutor {
        public final SerialExecutor serialExecutor = new SerialExecutor();
    }
}
