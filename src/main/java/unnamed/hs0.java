package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Wraps the system notification manager. */
public final class hs0 {
    public final NotificationManager b;

    public hs0(Context context) {
        b = context.getSystemService(NotificationManager.class);
    }

    /** Posts the notification under the id. */
    public void a(int id, Notification notification) {
        b.notify(null, id, notification);
    }
}
