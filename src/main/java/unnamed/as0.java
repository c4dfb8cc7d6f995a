package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

/** Builds a notification for a channel on {@link Notification.Builder}. */
public final class as0 {
    /** Longest text kept, as Android shows no more. */
    private static final int MAX_CHARS = 5120;
    private final Context context;
    private final String channelId;
    public final ArrayList<yr0> b = new ArrayList<>();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int i;
    public String m;
    public String o;
    public Bundle p;
    public int q;
    public long s;
    /** Holds the small icon, the time and the flags. */
    public final Notification v = new Notification();
    private Bitmap largeIcon;
    private zr0 style;

    public as0(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        v.when = System.currentTimeMillis();
    }

    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_CHARS ? text.subSequence(0, MAX_CHARS) : text;
    }

    public void c(int flag, boolean on) {
        v.flags = on ? v.flags | flag : v.flags & ~flag;
    }

    public void d(Bitmap icon) {
        largeIcon = icon;
    }

    public void e(zr0 bigText) {
        style = bigText;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setWhen(v.when).setSmallIcon(v.icon).setContentTitle(e).setContentText(f)
                .setContentIntent(g).setPriority(i).setGroup(m).setCategory(o).setVisibility(q)
                .setLargeIcon(largeIcon);
        if (s > 0) {
            builder.setTimeoutAfter(s);
        }
        if (p != null) {
            builder.addExtras(p);
        }
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.e));
        }
        for (yr0 action : b) {
            builder.addAction(new Notification.Action.Builder(action.a, action.b, action.c).build());
        }
        Notification notification = builder.build();
        notification.flags |= v.flags;
        return notification;
    }
}
