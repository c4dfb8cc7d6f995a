package unnamed;

import android.app.job.JobScheduler;
import android.content.Context;

/** The app's small work manager: unique periodic work on Android's JobScheduler. */
public final class nr1 {
    private static nr1 instance;
    public final Context a;
    public final Configuration b = new Configuration();
    public final TaskExecutor d = new TaskExecutor();

    private nr1(Context context) {
        a = context;
    }

    /** The instance of the application (a new application, as in tests, gets a new one). */
    public static synchronized nr1 a(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.a != app) {
            instance = new nr1(app);
        }
        return instance;
    }

    /** The job id that stands for the unique work of this name. */
    public static int jobId(String name) {
        return name.hashCode();
    }

    public JobScheduler scheduler() {
        return a.getSystemService(JobScheduler.class);
    }

    public void cancelUniqueWork(String name) {
        scheduler().cancel(jobId(name));
    }

    public static final class Configuration {
        public final QueryHost n = new QueryHost();
    }

    public static final class TaskExecutor {
        public final p61 j = new p61();
    }
}
