package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Wraps the system notification manager. */
public final class NotificationManagerWrapper {
    public final NotificationManager manager;

    public NotificationManagerWrapper(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    /** Posts the notification under the id. */
    public void notify(int id, Notification notification) {
        manager.notify(null, id, notification);
    }
}
