package unnamed;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/** A notification action: a button with its title and the intent it sends. */
public final class NotificationAction {
    public final Icon icon;
    public final CharSequence title;
    public final PendingIntent intent;

    public NotificationAction(Icon icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
