/*
 * Serves a single method channel that lets the Dart side post and cancel notifications, read
 * permission and device status, open system settings pages, schedule periodic background work, and
 * update home-screen widgets. It also serves a paired event channel whose sink is stored while a
 * listener is attached. Each incoming call is handled in onMethodCall by name and answered exactly
 * once through its result, except askNotify, which may park the result until a permission prompt
 * resolves. Settings and vendor pages are opened through startActivitySafely, which turns a
 * missing activity or any launch failure into false, so fallback chains can try the next intent.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import online.ylchat.moonkept.ChoresWorker;
import online.ylchat.moonkept.HisWidget;
import online.ylchat.moonkept.MainActivity;
import online.ylchat.moonkept.R;

/** 通知、系统设置跳转、小组件与后台任务的通道处理 */
public final class ChoresPlugin implements MethodCallHandler, EventStreamHandler {

    /** 各厂商自启动管理页面（包名，Activity 类名），按顺序尝试 */
    public static final List autostartTargets = Arrays.asList(new JsonPair[]{
            new JsonPair("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new JsonPair("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new JsonPair("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new JsonPair("com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new JsonPair("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new JsonPair("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            new JsonPair("com.oplus.safecenter",
                    "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
            new JsonPair("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new JsonPair("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new JsonPair("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            new JsonPair("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new JsonPair("com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            new JsonPair("com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"),
            new JsonPair("com.samsung.android.sm_cn",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"),
            new JsonPair("com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity")});
    /**
     * Application context used for notifications, preferences, WorkManager and widgets; it works
     * whether or not an activity is attached.
     */
    public final Context context;
    /**
     * Null when the plugin runs without a UI; every call that opens a screen or asks for a
     * permission then answers false or the current state instead.
     */
    public final Activity activity;
    public final MethodChannelWrapper methodChannel;
    public final EventChannel eventChannel;
    public EventSink eventSink;
    /**
     * Returned unchanged by the deadline call, so it may be null when none was supplied.
     */
    public final Long deadline;
    /**
     * Holds the askNotify result while the notification permission prompt is open; while it is
     * non-null, further askNotify calls answer immediately instead of starting a second prompt.
     */
    public MethodResult pendingPermissionResult;
    /**
     * Route the app was opened with; takeLaunch hands it out once and then clears it.
     */
    public String launchRoute;
    /**
     * Run by the done call after its reply has been sent; may be null.
     */
    public final Finishable finisher;
    /**
     * Volatile so other threads see the latest foreground plugin without extra locking.
     */
    public static volatile ChoresPlugin instance;

    /**
     * Both channels are bound to this object as soon as it is built, so calls can arrive right
     * after construction.
     */
    public ChoresPlugin(Context context, BinaryMessenger messenger, MainActivity activity,
                        Long deadline, Finishable finisher) {
        this.context = context;
        this.activity = activity;
        methodChannel = new MethodChannelWrapper(messenger, "online.ylchat.moonkept/chores");
        eventChannel = new EventChannel(messenger, "online.ylchat.moonkept/chores/events");
        this.deadline = deadline;
        this.finisher = finisher;
        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
        // Only an instance with an activity becomes the shared instance, so a plugin built for
        // background work never replaces the foreground one.
        if (activity != null) {
            instance = this;
        }
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult methodResult) {
        switch (methodCall.method) {
            case "notify" -> {
                // A missing id falls back to 0, so calls without an id all reuse notification 0.
                Number number = (Number) methodCall.argument("id");
                int id = number != null ? number.intValue() : 0;
                String channel = (String) methodCall.argument("channel");
                if (channel == null) {
                    channel = "messages";
                }

                String title = (String) methodCall.argument("title");
                if (title == null) {
                    title = "";
                }

                String text = (String) methodCall.argument("text");
                if (text == null) {
                    text = "";
                }

                String route = (String) methodCall.argument("route");
                String avatar = (String) methodCall.argument("avatar");
                String groupRoute = (String) methodCall.argument("groupRoute");
                String groupTitle = (String) methodCall.argument("groupTitle");
                // Stays false if notifications are disabled or posting throws SecurityException;
                // the Dart side gets exactly this flag.
                boolean shown = false;
                if (new NotificationManagerWrapper(this.context).manager.areNotificationsEnabled()) {
                    // 创建（或更新）四个通知渠道
                    NotificationManager manager = this.context.getSystemService(NotificationManager.class);
                    if (manager != null) {
                        // All four channels are created on every notify; the same ids are reused,
                        // so this keeps them present without duplicating them.
                        NotificationChannel messagesChannel = new NotificationChannel("messages",
                                this.context.getString(R.string.notify_messages), 4);
                        messagesChannel.setDescription(this.context.getString(R.string.notify_messages_desc));
                        NotificationChannel momentsChannel = new NotificationChannel("moments",
                                this.context.getString(R.string.notify_moments), 3);
                        momentsChannel.setDescription(this.context.getString(R.string.notify_moments_desc));
                        NotificationChannel lettersChannel = new NotificationChannel("letters",
                                this.context.getString(R.string.notify_letters), 3);
                        lettersChannel.setDescription(this.context.getString(R.string.notify_letters_desc));
                        NotificationChannel callsChannel = new NotificationChannel("calls",
                                this.context.getString(R.string.notify_calls), 4);
                        callsChannel.setDescription(this.context.getString(R.string.notify_calls_desc));
                        callsChannel.setSound(RingtoneManager.getDefaultUri(1),
                                new AudioAttributes.Builder().setUsage(6).setContentType(4).build());
                        callsChannel.enableVibration(true);
                        // The pattern alternates wait and vibrate durations: no delay, then three
                        // 600 ms pulses separated by 400 ms pauses.
                        callsChannel.setVibrationPattern(new long[]{0L, 600L, 400L, 600L, 400L, 600L});
                        manager.createNotificationChannels(Arrays.asList(new NotificationChannel[]{
                                messagesChannel, momentsChannel, lettersChannel, callsChannel}));
                    }
                    // Only "calls" gets the call layout; every other value goes through the
                    // default branch.
                    switch (channel) {
                        case "calls":
                            NotificationBuilder call = new NotificationBuilder(this.context, "calls");
                            android.app.Notification notification = call.notification;
                            notification.icon = R.drawable.ic_stat_moon;
                            call.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
                            call.contentText = NotificationBuilder.limitCharSequenceLength(text);
                            call.setFlag(android.app.Notification.FLAG_AUTO_CANCEL, true);
                            // 60000 ms, so an unanswered call notification is set to time out
                            // after one minute.
                            call.timeoutAfter = 60000L;
                            PendingIntent callIntent = NotificationHelper.launchIntent(id, this.context, route);
                            call.contentIntent = callIntent;
                            Context ctx = this.context;
                            // The answer action passes id + 1 rather than id, giving it an id
                            // different from the one used for the tap intent while opening the
                            // same route.
                            NotificationAction action = new NotificationAction(null,
                                    ctx.getString(R.string.call_answer),
                                    NotificationHelper.launchIntent(id + 1, ctx, route));
                            call.actions.add(action);
                            call.category = android.app.Notification.CATEGORY_CALL;
                            call.priority = android.app.Notification.PRIORITY_MAX;
                            call.visibility = android.app.Notification.VISIBILITY_PUBLIC;
                            // The avatar is loaded at size 128; when loading yields null, the
                            // notification is posted without a large icon.
                            Bitmap bmp = BitmapLoader.loadBitmap(128, this.context, avatar);
                            if (bmp != null) {
                                call.setLargeIcon(bmp);
                            }

                            try {
                                NotificationManagerWrapper notificationManager = new NotificationManagerWrapper(this.context);
                                android.app.Notification built = call.build();
                                notificationManager.notify(id, built);
                                shown = true;
                            } catch (SecurityException ignored) {
                            }
                            break;
                        default:
                            // Any channel name other than moments or letters is treated as
                            // messages; for example "alerts" becomes "messages", which gives
                            // category MESSAGE, priority HIGH and group key "moonkept.messages".
                            if (!channel.equals("moments") && !channel.equals("letters")) {
                                channel = "messages";
                            }

                            NotificationBuilder builder = new NotificationBuilder(this.context, channel);
                            notification = builder.notification;
                            notification.icon = R.drawable.ic_stat_moon;
                            builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
                            builder.contentText = NotificationBuilder.limitCharSequenceLength(text);
                            BigTextStyle bigText = new BigTextStyle(0);
                            bigText.bigText = NotificationBuilder.limitCharSequenceLength(text);
                            builder.setStyle(bigText);
                            builder.setFlag(android.app.Notification.FLAG_AUTO_CANCEL, true);
                            PendingIntent contentIntent = NotificationHelper.launchIntent(id, this.context, route);
                            builder.contentIntent = contentIntent;
                            // Notifications are grouped per channel, matching the summary that
                            // postGroupSummary posts for the same channel.
                            builder.groupKey = "moonkept." + channel;
                            Bundle extras = new Bundle();
                            // A null or empty route is stored as "" so the moonkept.route extra is
                            // always present.
                            String routeExtra = route == null || route.length() <= 0 ? "" : route;
                            extras.putString("moonkept.route", routeExtra);
                            Bundle existingExtras = builder.extras;
                            // New extras are merged into any existing bundle instead of replacing
                            // it, so extras already set on the builder are kept.
                            if (existingExtras == null) {
                                existingExtras = new Bundle(extras);
                                builder.extras = existingExtras;
                            } else {
                                existingExtras.putAll(extras);
                            }

                            // messages maps to CATEGORY_MESSAGE and PRIORITY_HIGH; moments and
                            // letters map to CATEGORY_SOCIAL and PRIORITY_DEFAULT.
                            builder.category = channel.equals("messages") ? android.app.Notification.CATEGORY_MESSAGE : android.app.Notification.CATEGORY_SOCIAL;
                            builder.priority = channel.equals("messages") ? android.app.Notification.PRIORITY_HIGH : android.app.Notification.PRIORITY_DEFAULT;
                            Bitmap largeIcon = BitmapLoader.loadBitmap(128, this.context, avatar);
                            if (largeIcon != null) {
                                builder.setLargeIcon(largeIcon);
                            }

                            try {
                                // shown becomes true only after both the post and the group
                                // summary return without SecurityException.
                                new NotificationManagerWrapper(this.context).notify(id, builder.build());
                                NotificationHelper.postGroupSummary(context, channel, groupRoute, groupTitle);
                                shown = true;
                            } catch (SecurityException ignored) {
                            }
                    }
                }

                methodResult.success(shown);
            }
            case "cancel" -> {
                // Without an id nothing is cancelled, but the call still succeeds with null.
                Number idn = (Number) methodCall.argument("id");
                if (idn != null) {
                    int id = idn.intValue();
                    new NotificationManagerWrapper(this.context).manager.cancel(null, id);
                    // The calls channel is left out because call notifications are posted without
                    // a group summary.
                    Iterator channelIterator = Arrays.asList(new String[]{"messages", "moments", "letters"}).iterator();

                    // 渠道内已无通知时，同时移除该渠道的分组摘要
                    while (channelIterator.hasNext()) {
                        String ch = (String) channelIterator.next();
                        // Checked after the cancel above, so cancelling the last notification of a
                        // channel also removes its summary.
                        if (NotificationHelper.activeNotifications(this.context, ch).isEmpty()) {
                            NotificationManagerWrapper notificationManager = new NotificationManagerWrapper(this.context);
                            notificationManager.manager.cancel(null, NotificationHelper.summaryId(ch));
                        }
                    }
                }

                methodResult.success(null);
            }
            case "status" -> {
                PowerManager pm = this.context.getSystemService(PowerManager.class);
                NotificationManagerWrapper nmw = new NotificationManagerWrapper(this.context);
                // The map reports whether notifications are enabled, whether the app is exempt
                // from battery optimizations (false when PowerManager is unavailable), the
                // lowercased manufacturer, the number of placed HisWidget instances, whether
                // pinning is supported, and the SDK level.
                methodResult.success(MapUtils.of(new JsonPair[]{
                        new JsonPair("notify", nmw.manager.areNotificationsEnabled()),
                        new JsonPair("battery", pm != null && pm.isIgnoringBatteryOptimizations(this.context.getPackageName())),
                        new JsonPair("vendor", (Build.MANUFACTURER != null ? Build.MANUFACTURER : "").toLowerCase(Locale.ROOT)),
                        new JsonPair("widgets", AppWidgetManager.getInstance(this.context).getAppWidgetIds(new ComponentName(this.context, HisWidget.class)).length),
                        new JsonPair("canPin", AppWidgetManager.getInstance(this.context).isRequestPinAppWidgetSupported()),
                        new JsonPair("sdk", Build.VERSION.SDK_INT)}));
            }
            case "askNotify" -> {
                NotificationManagerWrapper nmw = new NotificationManagerWrapper(this.context);
                // A runtime prompt is only tried when notifications are off, the SDK is 33 or
                // higher, an activity exists and no prompt is already pending; every other case
                // answers the current enabled state at once.
                if (!nmw.manager.areNotificationsEnabled() && Build.VERSION.SDK_INT >= 33 && this.activity != null
                        && this.pendingPermissionResult == null) {
                    // When the check returns 0, no prompt is shown and the current enabled state
                    // is answered directly; otherwise the result is parked and answered when the
                    // prompt resolves, not here.
                    if (this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                        methodResult.success(new NotificationManagerWrapper(this.context).manager.areNotificationsEnabled());
                    } else {
                        this.pendingPermissionResult = methodResult;
                        this.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4201);
                    }
                } else {
                    methodResult.success(new NotificationManagerWrapper(this.context).manager.areNotificationsEnabled());
                }
            }
            case "askBattery" -> {
                Intent requestIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + this.context.getPackageName()));
                // The || chain stops at the first screen that opens: the direct exemption request,
                // then the general optimization list, then the app details page; false only if all
                // three fail.
                methodResult.success(this.startActivitySafely(requestIntent) || this.startActivitySafely(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) || this.startActivitySafely(this.appDetailsIntent()));
            }
            case "openNotifySettings" -> {
                Intent settingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", this.context.getPackageName());
                methodResult.success(this.startActivitySafely(settingsIntent));
            }
            case "openAutostart" -> {
                String outcome = null;
                Iterator targetIterator = autostartTargets.iterator();

                while (targetIterator.hasNext()) {
                    JsonPair target = (JsonPair) targetIterator.next();
                    // Each vendor component is tried in list order; a target that is not installed
                    // fails inside startActivitySafely and the loop moves on.
                    Intent targetIntent = (new Intent()).setComponent(new ComponentName((String) target.first, (String) target.second)).addFlags(268435456);
                    if (this.startActivitySafely(targetIntent)) {
                        outcome = "autostart";
                        break;
                    }
                }

                if (outcome == null) {
                    // Outcomes are "autostart" for a vendor page, "details" for the app details
                    // fallback, or "none"; without an activity every attempt fails, so the outcome
                    // is "none".
                    outcome = this.startActivitySafely(this.appDetailsIntent()) ? "details" : "none";
                }

                methodResult.success(outcome);
            }
            case "schedule" -> {
                // Only an explicit false cancels; a missing or null "on" schedules the work.
                boolean turnOff = Objects.equals(methodCall.argument("on"), Boolean.FALSE);
                WorkManager wm = WorkManager.getInstance(this.context);
                if (turnOff) {
                    // The cancel runs on WorkManager's serial executor under the trace label
                    // "CancelWorkByName_moonkept-chores".
                    StreamUtils.executeAsync(wm.configuration.tracer, "CancelWorkByName_moonkept-chores", wm.taskExecutor.serialExecutor, new CancelWorkRunnable(wm, 0));
                } else {
                    PeriodicWorkRequestBuilder builder = new PeriodicWorkRequestBuilder(ChoresWorker.class, 1);
                    WorkSpec spec = builder.workSpec;
                    spec.intervalDuration = 900000L;
                    // coerceIn keeps 900000 because it lies within 300000 to 900000, so the flex
                    // window equals the full 15-minute interval.
                    spec.flexDuration = RangesKt.coerceIn(900000L, 300000L, 900000L);
                    // The only constraint set here is a connected network.
                    WorkConstraints constraints = new WorkConstraints(new NetworkRequestCompat(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L,
                            CollectionsKt.toSet(new LinkedHashSet<>()));
                    builder.workSpec.constraints = constraints;
                    // KEEP leaves an already enqueued "moonkept-chores" work in place, so repeated
                    // schedule calls do not restart its period.
                    new WorkContinuation(wm, "moonkept-chores", ExistingWorkPolicy.KEEP, Collections.singletonList(builder.build()), 0).enqueue();
                }

                methodResult.success(null);
            }
            case "deadline" -> methodResult.success(this.deadline);
            // True for a plugin built without an activity.
            case "background" -> methodResult.success(this.activity == null);
            case "done" -> {
                // The reply is sent before the finisher runs, so the caller gets its answer first.
                methodResult.success(null);
                if (this.finisher != null) {
                    this.finisher.run();
                }
            }
            case "takeLaunch" -> {
                // One-shot: the route is returned and then cleared, so a second takeLaunch returns
                // null.
                methodResult.success(this.launchRoute);
                this.launchRoute = null;
            }
            case "pinWidget" -> {
                boolean ok = false;
                AppWidgetManager mgr = AppWidgetManager.getInstance(this.context);
                if (mgr.isRequestPinAppWidgetSupported()) {
                    try {
                        // ok reflects only whether the pin request was accepted, not whether the
                        // user finished pinning; unsupported launchers and thrown errors leave it
                        // false.
                        ok = mgr.requestPinAppWidget(new ComponentName(this.context, HisWidget.class), null, null);
                    } catch (Throwable thrown) {
                        // 请求失败时按未固定处理
                    }
                }

                methodResult.success(ok);
            }
            case "saveWidget" -> {
                String data = (String) methodCall.argument("data");
                if (data != null) {
                    {
                        Context ctx = this.context;
                        // apply() writes the preferences asynchronously; the widgets below are
                        // rebuilt right after with the new data.
                        ctx.getSharedPreferences("moonkept_widget", 0).edit().putString("data", data).apply();
                        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                        int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, HisWidget.class));

                        // Every placed widget is rebuilt with views sized from its own options;
                        // with none placed, only the data is stored.
                        for (int id : ids) {
                            mgr.updateAppWidget(id, StreamUtils.createResponsiveViews(ctx, mgr.getAppWidgetOptions(id)));
                        }
                    }
                }

                // A null data argument stores nothing and redraws nothing, but still answers
                // success.
                methodResult.success(null);
            }
            default -> methodResult.notImplemented();
        }

    }

    /**
     * Opens this app's system details page; used as the last fallback for battery and autostart
     * requests.
     */
    public final Intent appDetailsIntent() {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.context.getPackageName()));
    }

    /**
     * Returns false when there is no activity or when starting throws anything, such as a missing
     * vendor screen, so callers can chain fallbacks with ||.
     */
    public final boolean startActivitySafely(Intent intent) {
        Activity host = this.activity;
        if (host == null) {
            return false;
        } else {
            try {
                host.startActivity(intent);
                return true;
            } catch (Throwable thrown) {
                return false;
            }
        }
    }

    @Override
    public final void onListen(EventSink events) {
        // Set while the Dart side is listening on the event channel.
        this.eventSink = events;
    }

    @Override
    public final void onCancel() {
        // Cleared when the listener goes away, so the sink is null whenever nobody is listening.
        this.eventSink = null;
    }
}
