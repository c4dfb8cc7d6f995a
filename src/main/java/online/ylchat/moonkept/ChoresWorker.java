package online.ylchat.moonkept;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BinaryMessenger;
import unnamed.ChoresPlugin;

/**
 * The scheduled chores run ("moonkept-chores"): starts a background engine whose Dart side does
 * the chores through a ChoresPlugin without an activity. The run ends when Dart calls "done" or
 * when the deadline passes.
 */
public class ChoresWorker extends JobService {
    /** How long a run may take: Android stops a job after about ten minutes. */
    static final long RUN_MILLIS = 9 * 60_000L;

    @Override
    public boolean onStartJob(JobParameters params) {
        AtomicBoolean ended = new AtomicBoolean();
        Runnable end = () -> {
            if (ended.compareAndSet(false, true)) {
                jobFinished(params, false);
            }
        };
        BinaryMessenger messenger = new BinaryMessenger();
        new ChoresPlugin(this, messenger, null, System.currentTimeMillis() + RUN_MILLIS, end::run);
        new Handler(Looper.getMainLooper()).postDelayed(end, RUN_MILLIS);
        messenger.runDartEntrypoint();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
