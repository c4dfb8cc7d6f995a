/*
 * Collects a notification's parts in public fields and setters, then build copies them onto a
 * platform Notification.Builder for the channel. The held Notification carries the small icon,
 * time and flags. The builder reads its when and icon, and its flags are ORed into the built
 * result. Timeout, extras, big text style and actions are applied only when set.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

/** Builds a notification for a channel on {@link Notification.Builder}. */
public final class NotificationBuilder {
    /** Longest text kept, as Android shows no more. */
    private static final int MAX_CHARS = 5120;
    private final Context context;
    private final String channelId;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public String groupKey;
    public String category;
    public Bundle extras;
    public int visibility;
    public long timeoutAfter;
    /** Holds the small icon, the time and the flags. */
    public final Notification notification = new Notification();
    private Bitmap largeIcon;
    private BigTextStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // when starts at construction time, and build passes it to setWhen, so a caller may
        // overwrite notification.when before building.
        notification.when = System.currentTimeMillis();
    }

    /**
     * Null or short text passes through unchanged, while longer text is cut to its first MAX_CHARS
     * characters, so 6000 characters become 5120.
     */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        return text != null && text.length() > MAX_CHARS ? text.subSequence(0, MAX_CHARS) : text;
    }

    public void setFlag(int flag, boolean on) {
        // Only the given bits change: with flags 0b0011, clearing 0b0010 leaves 0b0001.
        notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
    }

    public void setLargeIcon(Bitmap icon) {
        largeIcon = icon;
    }

    public void setStyle(BigTextStyle bigText) {
        style = bigText;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setWhen(notification.when).setSmallIcon(notification.icon).setContentTitle(contentTitle).setContentText(contentText)
                .setContentIntent(contentIntent).setPriority(priority).setGroup(groupKey).setCategory(category).setVisibility(visibility)
                .setLargeIcon(largeIcon);
        // A zero or negative timeout is skipped, so no timeout is set.
        if (timeoutAfter > 0) {
            builder.setTimeoutAfter(timeoutAfter);
        }
        if (extras != null) {
            builder.addExtras(extras);
        }
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        for (NotificationAction action : actions) {
            builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.intent).build());
        }
        Notification built = builder.build();
        // The flags are ORed in after build, so these flags add to the builder's own flags instead
        // of replacing them.
        built.flags |= notification.flags;
        return built;
    }
}
