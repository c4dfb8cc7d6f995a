package unnamed;

import android.content.Intent;
import android.os.Process;

import online.ylchat.moonkept.MainActivity;

/** Posted by {@link BackupHandler}'s restart: type 4 relaunches MainActivity in a fresh task and ends this process. */
public final class RestartTask implements Runnable {
    private final BackupHandler handler;

    public RestartTask(int type, BackupHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) handler.owner;
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Process.killProcess(Process.myPid());
    }
}
