package unnamed;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/** A notification action: a button with its title and the intent it sends. */
public final class yr0 {
    public final Icon a;
    public final CharSequence b;
    public final PendingIntent c;

    public yr0(Icon icon, CharSequence title, PendingIntent intent) {
        a = icon;
        b = title;
        c = intent;
    }
}
