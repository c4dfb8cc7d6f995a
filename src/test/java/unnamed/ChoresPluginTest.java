/*
 * Calls the chores method channel through the messenger of MainActivity, or of a ChoresWorker
 * during background runs, the way Dart does. Results and Android side effects are checked through
 * Robolectric shadows. Covered are notifications and their group summaries, device status, the
 * notification permission flow, settings screens, the periodic job kept through WorkManager, the
 * worker's deadline, launch routes, and widgets. setUp builds a fresh activity for each test. call
 * returns the reply given synchronously, or a marker when there was none or the method was not
 * implemented.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import online.ylchat.moonkept.ChoresWorker;
import online.ylchat.moonkept.HisWidget;
import online.ylchat.moonkept.MainActivity;
import online.ylchat.moonkept.R;

/** The chores channel, called as Dart calls it through MainActivity's (or ChoresWorker's) messenger. */
@RunWith(RobolectricTestRunner.class)
public class ChoresPluginTest {
    /**
     * UNANSWERED remains when neither callback ran before invokeMethod returned. NOT_IMPLEMENTED
     * records that the handler declined the method.
     */
    static final Object UNANSWERED = "unanswered", NOT_IMPLEMENTED = "notImplemented";
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        start(new Intent());
    }

    @After
    public void tearDown() {
        // The worker test sets the static hook, so it is cleared after every test.
        BinaryMessenger.dartSide = null;
    }

    /**
     * Replaces the controller and activity, so later calls go through the new activity's
     * messenger. This lets a test launch with a route extra.
     */
    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    Object call(String method, Object... keysAndValues) {
        return call(activity.messenger, method, keysAndValues);
    }

    /**
     * Static so it can also call through the worker's messenger captured by the hook. The
     * one-element array lets the callback store the reply, and only a reply delivered before
     * invokeMethod returns is seen.
     */
    static Object call(BinaryMessenger messenger, String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Object[] reply = {UNANSWERED};
        messenger.invokeMethod("online.ylchat.moonkept/chores", method, args, new MethodResult() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }

    /**
     * Gives null when no notification with that id is posted.
     */
    Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void notifyPostsMessageInItsGroupAndCallWithAnswer() throws Exception {
        // An 8×8 PNG written to the cache directory is passed by path and becomes the large icon.
        File avatar = new File(app.getCacheDir(), "ann.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(true, call("notify", "id", 7, "channel", "messages", "title", "Ann", "text", "hi there",
                "route", "/chat/ann", "avatar", avatar.getPath(), "groupRoute", "/chats", "groupTitle", "2 chats"));
        // Four channels exist after the first notify.
        assertEquals(4, nm.getNotificationChannels().size());
        Notification message = posted(7);
        assertEquals("messages", message.getChannelId());
        assertEquals("Ann", message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hi there", message.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("/chat/ann", message.extras.getString("moonkept.route"));
        // The group key is "moonkept." plus the channel, and the tap intent carries the route
        // under ROUTE_EXTRA.
        assertEquals("moonkept.messages", message.getGroup());
        assertNotNull(message.getLargeIcon());
        assertEquals("/chat/ann", shadowOf(message.contentIntent).getSavedIntent()
                .getStringExtra(NotificationHelper.ROUTE_EXTRA));
        // The group summary is posted under an id derived from the channel name. It has the
        // group-summary flag and opens groupRoute, not the message's route.
        Notification summary = posted(NotificationHelper.summaryId("messages"));
        assertEquals("moonkept.messages", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("/chats", shadowOf(summary.contentIntent).getSavedIntent()
                .getStringExtra(NotificationHelper.ROUTE_EXTRA));

        // A call notification times out after 60000 ms, and its first action, Answer, carries the
        // call's route.
        assertEquals(true, call("notify", "id", 8, "channel", "calls", "title", "Bob", "route", "/call/bob"));
        Notification ring = posted(8);
        assertEquals("calls", ring.getChannelId());
        assertEquals(60000L, ring.getTimeoutAfter());
        assertEquals("Answer", ring.actions[0].title.toString());
        assertEquals("/call/bob", shadowOf(ring.actions[0].actionIntent).getSavedIntent()
                .getStringExtra(NotificationHelper.ROUTE_EXTRA));
    }

    @Test
    public void notifyFallsBackToMessagesAndAnswersFalseWhenNotificationsAreOff() {
        // An unknown channel name falls back to "messages", and a missing route is stored as "".
        assertEquals(true, call("notify", "id", 3, "channel", "gossip", "title", "x"));
        assertEquals("messages", posted(3).getChannelId());
        assertEquals("", posted(3).extras.getString("moonkept.route"));
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications disabled, notify answers false and nothing is posted.
        assertEquals(false, call("notify", "id", 4, "channel", "letters", "title", "y"));
        assertNull(posted(4));
    }

    @Test
    public void cancelDropsTheSummaryOnceItsGroupIsEmpty() {
        call("notify", "id", 1, "channel", "moments", "title", "a");
        call("notify", "id", 2, "channel", "moments", "title", "b");
        int summary = NotificationHelper.summaryId("moments");
        // Cancelling id 1 leaves the summary, because id 2 is still in the group. cancel answers
        // null.
        assertNull(call("cancel", "id", 1));
        assertNull(posted(1));
        assertNotNull(posted(summary));
        // A cancel without an id answers null and leaves the posted notification alone.
        assertNull(call("cancel"));
        assertNotNull(posted(2));
        call("cancel", "id", 2);
        // Once the last notification in the group is cancelled, the summary is removed too.
        assertNull(posted(summary));
    }

    @Test
    public void statusReportsTheDevice() {
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(HisWidget.class, WIDGET_LAYOUT);
        // vendor is the lower-cased manufacturer, and widgets counts the one widget created above.
        assertEquals(Map.of("notify", true, "battery", true, "vendor", "xiaomi", "widgets", 1, "canPin", true,
                "sdk", 35), call("status"));
    }

    @Test
    public void askNotifyWaitsForThePermissionAnswer() {
        shadowOf(nm).setNotificationsEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Object[] reply = {UNANSWERED};
        // This call goes through invokeMethod directly because the reply must be observed after
        // the permission result arrives.
        activity.messenger.invokeMethod("online.ylchat.moonkept/chores", "askNotify", null, new MethodResult() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
            }
        });
        assertEquals(UNANSWERED, reply[0]);
        // With the permission denied, askNotify starts a permission request and holds its reply.
        assertEquals(4201, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(nm).setNotificationsEnabled(true);
        // The result for the same request code answers the pending call. The answer comes from
        // whether notifications are enabled at that moment, which is true here.
        activity.onRequestPermissionsResult(4201, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals(true, reply[0]);
        // Granted but turned off in settings: no dialog, the answer comes at once.
        shadowOf(nm).setNotificationsEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(false, call("askNotify"));
    }

    @Test
    public void settingsScreensOpenTheFirstThatStarts() {
        // checkActivities(true) makes startActivity fail for intents nothing resolves, so with no
        // screens available the answers are false, false and "none".
        shadowOf(app).checkActivities(true);
        assertEquals(false, call("askBattery"));
        assertEquals(false, call("openNotifySettings"));
        assertEquals("none", call("openAutostart"));
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + app.getPackageName()));
        // Once the app-details screen resolves, askBattery succeeds through it and openAutostart
        // reports "details".
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        assertEquals(true, call("askBattery"));
        assertEquals("details", call("openAutostart"));
        ComponentName vivo = new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        // A manufacturer autostart activity, when present, is preferred over the details screen.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vivo);
        assertEquals("autostart", call("openAutostart"));
    }

    @Test
    public void scheduleKeepsOnePeriodicJobAndCancelsItOff() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job id is the hash code of the unique work name.
        int id = "moonkept-chores".hashCode();
        assertNull(call("schedule", "on", true));
        drainWorkManager();
        JobInfo job = scheduler.getPendingJob(id);
        assertEquals(new ComponentName(app, ChoresWorker.class), job.getService());
        // The job is periodic, with a 900000 ms interval and flex, and it requires any network.
        assertEquals(900000L, job.getIntervalMillis());
        assertEquals(900000L, job.getFlexMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        call("schedule", "on", true);
        drainWorkManager();
        // Scheduling again keeps the very same pending JobInfo instance rather than replacing it.
        assertSame(job, scheduler.getPendingJob(id));
        // Off then on at once: the cancel runs first, so a job is left.
        call("schedule", "on", false);
        call("schedule", "on", true);
        drainWorkManager();
        assertNotNull(scheduler.getPendingJob(id));
        call("schedule", "on", false);
        drainWorkManager();
        // Turning it off alone removes the pending job.
        assertNull(scheduler.getPendingJob(id));
    }

    /**
     * The executor is serial, so once this latch task runs, every task queued before it has
     * already run. The wait is bounded at 5 s.
     */
    void drainWorkManager() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        WorkManager.getInstance(app).taskExecutor.serialExecutor.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void choresWorkerRunsInTheBackgroundUntilDoneOrTheDeadline() {
        // The activity's messenger is not a background run, so the answer is false.
        assertEquals(false, call("background"));
        List<BinaryMessenger> dart = new ArrayList<>();
        // Every messenger handed to the hook is collected; the worker's is the first one created.
        BinaryMessenger.dartSide = dart::add;
        ChoresWorker worker = Robolectric.buildService(ChoresWorker.class).create().get();
        long started = System.currentTimeMillis();
        // onStartJob answers true, so the job stays open until done or the deadline.
        assertTrue(worker.onStartJob(null));
        long after = System.currentTimeMillis();
        assertEquals(true, call(dart.get(0), "background"));
        long deadline = (Long) call(dart.get(0), "deadline");
        // The deadline lies 9 minutes after the start, within the measured window.
        assertTrue(deadline >= started + 9 * 60_000L && deadline <= after + 9 * 60_000L);
        assertFalse(shadowOf(worker).getIsJobFinished());
        // done answers null and finishes the job.
        assertNull(call(dart.get(0), "done"));
        assertTrue(shadowOf(worker).getIsJobFinished());

        ChoresWorker late = Robolectric.buildService(ChoresWorker.class).create().get();
        late.onStartJob(null);
        // One second short of 9 minutes of main-looper time the job is still open, and the last
        // second finishes it.
        ShadowLooper.idleMainLooper(9 * 60_000L - 1000, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(late).getIsJobFinished());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(late).getIsJobFinished());
    }

    @Test
    public void takeLaunchGivesTheTappedRouteOnce() {
        start(new Intent().putExtra(NotificationHelper.ROUTE_EXTRA, "/chat/ann"));
        // The route from the launch intent is given once; the next takeLaunch answers null.
        assertEquals("/chat/ann", call("takeLaunch"));
        assertNull(call("takeLaunch"));
        List<Object> events = new ArrayList<>();
        activity.messenger.listen("online.ylchat.moonkept/chores/events", events::add);
        // A new intent with a route is sent to listeners of the events stream and is also kept for
        // the next takeLaunch.
        controller.newIntent(new Intent().putExtra(NotificationHelper.ROUTE_EXTRA, "/letters"));
        assertEquals(List.of("/letters"), events);
        assertEquals("/letters", call("takeLaunch"));
    }

    @Test
    public void widgetsArePinnedAndRefreshedWithSavedData() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Pinning answers false until the launcher supports pin requests.
        assertEquals(false, call("pinWidget"));
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        assertEquals(true, call("pinWidget"));
        int id = shadowOf(widgets).createWidget(HisWidget.class, WIDGET_LAYOUT);
        // Saving the data refreshes existing widgets, and the name field shows the JSON's name.
        assertNull(call("saveWidget", "data", "{\"name\":\"Ann\"}"));
        TextView name = shadowOf(widgets).getViewFor(id).findViewById(R.id.name);
        assertEquals("Ann", name.getText().toString());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the channel does not know gets notImplemented, not an error.
        assertEquals(NOT_IMPLEMENTED, call("reboot"));
    }

    /**
     * The layout given to createWidget when shadow widgets are made.
     */
    static final int WIDGET_LAYOUT = R.layout.his_widget;
}
