/*
 * Turns the console's host lines into what Android's user and system would do to the running
 * MainActivity under Robolectric. It answers document and permission screens through shadow
 * activity results, switches and taps notifications, places and taps the widget, starts the first
 * pending job, and feeds a WAV to the microphone, reporting each step as a "host" line through
 * DartConsole.print. The console calls poll on every turn before run, so a document screen the app
 * opened is remembered until pick or cancel answers it, and a finished job is reported once and
 * dropped. The static parts install Robolectric providers and set volatile fields that a
 * recorder's reading thread reads.
 */
package online.ylchat.moonkept;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The host's part of the start: what Android's user and screens do, on the console's {@code host}
 * lines. It answers the document screens and the permission dialog, switches notifications, taps
 * notifications and the widget, places the widget, runs the scheduled job and shows what Android
 * shows, and gives the microphone a WAV to hear. MediaPlayer plays the files that exist.
 */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Application app;
    final NotificationManager notifications;
    final AppWidgetManager widgets;
    /** The open document screen, until pick or cancel answers it. */
    IntentForResult documentScreen;
    /**
     * The permission request last answered; the shadow keeps returning its last request, so
     * permission compares against this to tell a new dialog from one already handled.
     */
    PermissionsRequest answered;
    /**
     * The service startJob created, held until poll sees it finished.
     */
    JobService job;
    /** How many things show printed. */
    int shown;
    /** The screens opened since the last show. */
    final List<Intent> screens = new ArrayList<>();

    Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        app = activity.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        widgets = AppWidgetManager.getInstance(app);
    }

    /** MediaPlayer opens the files that exist; a missing one fails to prepare. */
    static void playFiles() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // MediaPlayer's data source path is read from the shadow's dataSource field; returning
            // null rather than MediaInfo is what makes preparing fail.
            File file = new File(ReflectionHelpers.<String>getField(source, "dataSource"));
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo(durationMillis(file), 0) : null;
        });
    }

    /** A WAV's length from its header; any other file's from its size at 128 kbit/s (16 bytes a millisecond). */
    static int durationMillis(File file) {
        // Only the first 4096 bytes are read, so a WAV whose data chunk header lies beyond them,
        // or a read that fails (length 0), falls back to the size estimate.
        byte[] head = new byte[4096];
        int length = 0;
        try (InputStream in = new FileInputStream(file)) {
            length = Math.max(0, in.readNBytes(head, 0, head.length));
        } catch (IOException ignored) {
        }
        Wav wav = Wav.read(head, length);
        // Example: byteRate 32000, declared 64000, data at 44 in a 64044-byte file gives
        // min(64000, 64000) * 1000 / 32000 = 2000 ms; a truncated file is bounded by its real
        // bytes. A 160000-byte MP3 gives 10000 ms.
        return (int) (wav != null ? Math.min(wav.declared, file.length() - wav.data) * 1000 / wav.byteRate : file.length() / 16);
    }

    /** What the microphone hears since heardSince (nanoTime): a WAV's samples at their rate, then quiet. */
    static volatile short[] heard = new short[0];
    /**
     * With heard empty, every read yields zeros until mic sets these three fields.
     */
    static volatile int heardRate = 1;
    static volatile long heardSince;

    /** The microphone: a recorder reads what it hears at its real pace. */
    static void listen() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The nanoTime of the next sample this recorder hands out; each recorder has its own.
            long next;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Nanoseconds per sample, e.g. 62500 at 16 kHz.
                long step = 1_000_000_000L / record.getSampleRate();
                // After a pause in reading, the clock jumps to now instead of catching up with a
                // burst of past samples.
                next = Math.max(next, System.nanoTime());
                try {
                    // Waits until the block's last sample would have been heard: 1600 samples at
                    // 16 kHz sleep about 100 ms.
                    Thread.sleep(Math.max(0, (next + size * step - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
                // Read once, so a mic line during this block cannot mix two arrays.
                short[] samples = heard;
                for (int i = 0; i < size; i++, next += step) {
                    // Maps each sample's time to an index at the WAV's own rate: recorder at 16
                    // kHz, WAV at 8 kHz, one second after heardSince gives index 8000; before
                    // heardSince or past the end it is quiet.
                    long at = (next - heardSince) * heardRate / 1_000_000_000L;
                    data[offset + i] = at >= 0 && at < samples.length ? samples[(int) at] : 0;
                }
                return size;
            }
        });
    }

    /** Each turn of the console: notes the document screen the app opened and the job that finished. */
    void poll() {
        // Drains every activity started for a result; only non-negative request codes whose action
        // ends in _DOCUMENT are kept, the latest winning, and the rest are dropped.
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode >= 0 && String.valueOf(started.intent.getAction()).endsWith("_DOCUMENT")) {
                documentScreen = started;
            }
        }
        if (job != null && shadowOf(job).getIsJobFinished()) {
            job = null;
            DartConsole.print("host job finished");
        }
    }

    void run(String line) {
        // words[0] is "host"; a bare "host" leaves what empty and falls to the unknown error.
        String[] words = line.split("\\s+");
        String what = words.length > 1 ? words[1] : "";
        String[] rest = Arrays.copyOfRange(words, Math.min(2, words.length), words.length);
        switch (what) {
            case "show" -> show();
            // "pick" with no paths backs out like cancel.
            case "pick" -> answer(rest.length > 0 ? rest : null);
            case "cancel" -> answer(null);
            case "notifications" -> {
                // Anything but "on", including no word, switches notifications off.
                shadowOf(notifications).setNotificationsEnabled(rest.length > 0 && rest[0].equals("on"));
                DartConsole.print("host notifications " + (notifications.areNotificationsEnabled() ? "on" : "off"));
            }
            case "allow", "deny" -> permission(what.equals("allow"));
            case "tap" -> tap(rest.length > 0 ? rest[0] : "");
            case "widget" -> DartConsole.print("host widget placed "
                    + shadowOf(widgets).createWidget(HisWidget.class, R.layout.his_widget));
            case "job" -> startJob();
            case "mic" -> mic(rest.length > 0 ? rest[0] : "");
            default -> DartConsole.print("host error unknown: " + line);
        }
    }

    /** Posted notifications, scheduled jobs, placed widgets' texts, and the screens opened since the last show. */
    void show() {
        // print counts into shown, so an unchanged count means nothing was printed.
        int before = shown;
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            print("notification", "id", posted.getId(), "channel", notification.getChannelId(),
                    "title", Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TITLE), null),
                    "text", Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), null),
                    "group", notification.getGroup(), "summary", (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        }
        for (JobInfo info : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            print("job", "id", info.getId(), "service", info.getService().getClassName(), "period", info.getIntervalMillis());
        }
        for (int id : widgets.getAppWidgetIds(new ComponentName(app, HisWidget.class))) {
            List<String> texts = new ArrayList<>();
            texts(shadowOf(widgets).getViewFor(id), texts);
            print("widget", "id", id, "texts", new JSONArray(texts));
        }
        // Collects screens started since the last show or tap, then lists and forgets them.
        takeScreens();
        for (Intent screen : screens) {
            // Explicit intents with no action are named by their component's class.
            print("screen", "opened", screen.getAction() != null ? screen.getAction() : screen.getComponent().getClassName());
        }
        screens.clear();
        if (shown == before) {
            DartConsole.print("host shows nothing");
        }
    }

    void takeScreens() {
        for (Intent screen; (screen = shadowOf(app).getNextStartedActivity()) != null; ) {
            screens.add(screen);
        }
    }

    void print(String kind, Object... keysAndValues) {
        shown++;
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments alternate string key and value; an odd count throws.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        DartConsole.print("host " + kind + " " + new JSONObject(map));
    }

    static void texts(View view, List<String> texts) {
        // Depth first, so a layout's texts come in view-tree order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Answers the open document screen with the files (an open screen: the picked; a create screen: the one to write); null backs out. */
    void answer(String[] paths) {
        IntentForResult screen = documentScreen;
        if (screen == null) {
            DartConsole.print("host error no document screen is open");
            return;
        }
        // Cleared before answering, so a second pick or cancel reports no open screen.
        documentScreen = null;
        Intent data = null;
        if (paths != null) {
            ClipData clip = null;
            for (String path : paths) {
                // Each path becomes an absolute file Uri; the first also becomes the result's data
                // Uri.
                ClipData.Item item = new ClipData.Item(Uri.fromFile(new File(path).getAbsoluteFile()));
                if (clip == null) {
                    clip = new ClipData("picked", new String[]{"*/*"}, item);
                    data = new Intent().setData(item.getUri());
                } else {
                    clip.addItem(item);
                }
            }
            // Only an open screen gets every item as ClipData: "host pick a b" gives data a and
            // clip a, b, while a create screen gets just a.
            if (Intent.ACTION_OPEN_DOCUMENT.equals(screen.intent.getAction())) {
                data.setClipData(clip);
            }
        }
        // receiveResult delivers the result for the intent poll kept, matched to the activity's
        // pending request.
        shadowOf(activity).receiveResult(screen.intent, paths == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        DartConsole.print("host " + (paths == null ? "cancelled " : "picked ") + screen.intent.getAction());
    }

    /** Answers the permission dialog; allowing notifications switches them on. */
    void permission(boolean allow) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) {
            DartConsole.print("host error no permission dialog is open");
            return;
        }
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            shadowOf(notifications).setNotificationsEnabled(true);
        }
        DartConsole.print("host " + (allow ? "allowed " : "denied ") + String.join(",", asked.requestedPermissions));
        // The result is delivered as the permission dialog's intent, with the names and grant
        // results extras the activity reads.
        Intent dialog = app.getPackageManager().buildRequestPermissionsIntent(asked.requestedPermissions);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Opens what a posted notification's tap (auto-cancelling it) or the placed widget's tap opens. */
    void tap(String target) {
        Intent opened = null;
        if (target.equals("widget")) {
            // Only the first placed widget is tapped.
            int[] ids = widgets.getAppWidgetIds(new ComponentName(app, HisWidget.class));
            if (ids.length > 0) {
                // Queued screens are moved into screens first, so the next started activity read
                // after the click is the widget's own.
                takeScreens();
                shadowOf(widgets).getViewFor(ids[0]).findViewById(R.id.card).performClick();
                opened = shadowOf(app).getNextStartedActivity();
            }
        } else {
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                // The target is matched against the id as text, ignoring tags; if several match,
                // the last one's intent is opened. Notifications without a content intent cannot
                // be tapped.
                if (String.valueOf(posted.getId()).equals(target) && notification.contentIntent != null) {
                    opened = shadowOf(notification.contentIntent).getSavedIntent();
                    if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        // Cancelled by tag and id, so only the tapped one goes.
                        notifications.cancel(posted.getTag(), posted.getId());
                    }
                }
            }
        }
        if (opened == null) {
            DartConsole.print("host error nothing to tap: " + target);
            return;
        }
        // Delivers the opened intent to the running activity as a new intent.
        controller.newIntent(opened);
        DartConsole.print("host tapped " + target);
    }

    /** The microphone hears the WAV file from now on, at its real pace. */
    static void mic(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            Wav wav = Wav.read(bytes, bytes.length);
            // mono reads 16-bit shorts, so other sample sizes are refused.
            if (wav == null || wav.bits != 16) {
                DartConsole.print("host error no 16-bit WAV: " + path);
                return;
            }
            heard = wav.mono(bytes);
            heardRate = wav.rate;
            heardSince = System.nanoTime();
            // Example: 48000 mono samples at 16000 Hz print 3000 ms.
            DartConsole.print("host mic hears " + heard.length * 1000L / wav.rate + " ms");
        } catch (IOException e) {
            DartConsole.print("host error " + e);
        }
    }

    /** Runs the scheduled job now, as JobScheduler would; its engine takes the console's "job" lines. */
    void startJob() {
        List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        if (pending.isEmpty()) {
            DartConsole.print("host job none scheduled");
            return;
        }
        // Only the first pending job is run.
        JobInfo info = pending.get(0);
        try {
            // The service is built from the class name the JobInfo gives, and create runs its
            // onCreate.
            job = Robolectric.buildService(Class.forName(info.getService().getClassName()).asSubclass(JobService.class)).create().get();
        } catch (ClassNotFoundException e) {
            DartConsole.print("host error " + e);
            return;
        }
        DartConsole.print("host job started " + info.getId());
        // The parameters carry just the job's id and extras; the other fields are left null or
        // false.
        job.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false,
                null, null, null));
    }
}
