package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import online.ylchat.moonkept.MainActivity;
import online.ylchat.moonkept.R;

/** Tap intents and the group summaries of the chat notifications. */
public final class NotificationHelper {
    /** The extra that carries the route a tap opens in MainActivity. */
    public static final String ROUTE_EXTRA = "online.ylchat.moonkept.open";

    private NotificationHelper() {
    }

    /** Opens MainActivity with the route; the request code keeps intents of different ids apart. */
    public static PendingIntent launchIntent(int requestCode, Context context, String route) {
        Intent intent = new Intent(context, MainActivity.class).putExtra(ROUTE_EXTRA, route)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static String group(String channel) {
        return "moonkept." + channel;
    }

    public static int summaryId(String channel) {
        return group(channel).hashCode();
    }

    /** Posts (or updates) the summary that bundles the channel's notifications. */
    public static void postGroupSummary(Context context, String channel, String groupRoute,
                                        String groupTitle) {
        Notification summary = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_moon).setContentTitle(groupTitle)
                .setGroup(group(channel)).setGroupSummary(true).setAutoCancel(true)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                .setContentIntent(launchIntent(summaryId(channel), context, groupRoute)).build();
        new NotificationManagerWrapper(context).notify(summaryId(channel), summary);
    }

    /** The posted notifications of the channel's group, its summary left out. */
    public static List<StatusBarNotification> activeNotifications(Context context, String channel) {
        List<StatusBarNotification> found = new ArrayList<>();
        for (StatusBarNotification posted : new NotificationManagerWrapper(context).manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (group(channel).equals(notification.getGroup())
                    && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                found.add(posted);
            }
        }
        return found;
    }
}
