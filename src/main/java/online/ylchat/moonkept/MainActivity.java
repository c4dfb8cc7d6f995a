/*
 * Hosts the Flutter engine for the UI. onCreate builds one BinaryMessenger, hangs the chores,
 * music, backup and voice handlers on it, and starts the Dart entrypoint last, so every channel is
 * set up before Dart runs. A launch intent can carry a route, saved on ChoresPlugin.instance and
 * pushed to its event sink, and a track id, saved as music.launchId. Pickers come back through
 * onActivityResult: 4101/4102 go to the music handler and 4201/4202 to the backup handler, and
 * each path reads and clears that handler's pending reply. onDestroy stops the voice capture and
 * its speech worker.
 */
package online.ylchat.moonkept;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import unnamed.AudioImport;
import unnamed.BackupHandler;
import unnamed.BinaryMessenger;
import unnamed.ChoresPlugin;
import unnamed.Exceptions;
import unnamed.JsonPair;
import unnamed.MapUtils;
import unnamed.MethodResult;
import unnamed.MusicMethodHandler;
import unnamed.MusicSession;
import unnamed.NotificationHelper;
import unnamed.NotificationManagerWrapper;
import unnamed.TtsVoicePlayer;
import unnamed.VoiceMethodHandler;

/** The start: hosts the Flutter UI's engine and the plugins that serve its channels. */
public class MainActivity extends Activity {
    public BinaryMessenger messenger;
    public MusicMethodHandler music;
    private BackupHandler backupHandler;
    private VoiceMethodHandler voice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        // Unlike the scheduled worker, this passes the activity as the third argument and gives no
        // deadline or end callback.
        new ChoresPlugin(this, messenger, this, null, null);
        music = new MusicMethodHandler(this, messenger);
        backupHandler = new BackupHandler(this, messenger);
        voice = new VoiceMethodHandler(this, messenger);
        // The launch route and track are read before runDartEntrypoint, so they are already stored
        // when Dart starts and can fetch them.
        openRoute(getIntent());
        music.launchId = getIntent().getStringExtra(MusicSession.EXTRA_TRACK);
        messenger.runDartEntrypoint();
    }

    /** The voice ends with the activity: the capture stops, the speech worker and its engine shut down. */
    @Override
    protected void onDestroy() {
        // The capture session is told to stop only through its running flag.
        if (voice.session != null) {
            voice.session.running = false;
        }
        TtsVoicePlayer player = voice.player;
        if (player != null) {
            // The flag is set before the interrupt, so the worker thread can see it once the
            // interrupt wakes it.
            player.shutdown = true;
            player.workerThread.interrupt();
            if (player.tts != null) {
                player.tts.shutdown();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() on the newest intent.
        setIntent(intent);
        openRoute(intent);
        // Only an intent that carries a track replaces launchId; other intents leave the earlier
        // one in place, whereas onCreate always assigns it, null included.
        if (intent.hasExtra(MusicSession.EXTRA_TRACK)) {
            music.launchId = intent.getStringExtra(MusicSession.EXTRA_TRACK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Here 4201 is the notification permission request. Granting and refusing both reply with
        // whether notifications are now enabled, read fresh from the manager rather than from
        // grantResults.
        ChoresPlugin chores = ChoresPlugin.instance;
        if (requestCode == 4201 && chores != null && chores.pendingPermissionResult != null) {
            MethodResult pending = chores.pendingPermissionResult;
            // The field is cleared before the reply, so the same pending result is not answered
            // twice.
            chores.pendingPermissionResult = null;
            pending.success(new NotificationManagerWrapper(this).manager.areNotificationsEnabled());
        }
    }

    /** A widget or notification tap: its route waits for "takeLaunch" and goes to a listening Dart. */
    void openRoute(Intent intent) {
        // A null intent, an intent without the route extra, or a missing ChoresPlugin instance
        // changes nothing.
        String route = intent == null ? null : intent.getStringExtra(NotificationHelper.ROUTE_EXTRA);
        ChoresPlugin chores = ChoresPlugin.instance;
        if (route != null && chores != null) {
            // The route is stored even when it is also sent, so Dart can still take it later if no
            // sink is listening now.
            chores.launchRoute = route;
            if (chores.eventSink != null) {
                chores.eventSink.invoke(route);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4102 is the lyrics pick and 4101 the audio pick; 4201 is the backup pick and 4202 the
        // backup save.
        if (requestCode == 4101 || requestCode == 4102) {
            musicResult(requestCode == 4102, resultCode, data);
        } else if (requestCode == 4201 || requestCode == 4202) {
            // A cancelled result, or one without data, reaches backupResult as a null uri.
            backupResult(requestCode == 4201, resultCode == RESULT_OK && data != null ? data.getData() : null);
        }
    }

    /** Imports picked audio (progress on the music event sink) or reads picked lyrics; a cancel answers null. */
    private void musicResult(boolean lyrics, int resultCode, Intent data) {
        MethodResult picked = music.pendingResult;
        // A result with no pending reply is dropped.
        if (picked == null) {
            return;
        }
        music.pendingResult = null;
        // The room is read here on the main thread, before the work moves off it.
        int room = music.pendingRoom;
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data != null ? data.getClipData() : null;
        // A multi-select result carries ClipData with one uri per item, so three picked files give
        // three uris. getData() is used only when there is no clip.
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        if (clip == null && data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        // Any result but RESULT_OK, such as a cancel, answers null and imports nothing.
        if (resultCode != RESULT_OK) {
            picked.success(null);
            return;
        }
        // A lyrics pick reads the text of the files. An audio pick imports them into files/music
        // for the pending room and posts each (position, total) step to the UI thread, which sends
        // it only while Dart has a music listener. A throw answers null.
        answerOffMain(picked, null, () -> lyrics ? AudioImport.readTextFiles(this, uris)
                : AudioImport.importFiles(this, uris, room, new File(getFilesDir(), "music"),
                        (position, total) -> runOnUiThread(() -> {
                            if (music.eventSink != null) {
                                music.eventSink.invoke(MapUtils.of(new JsonPair("type", "import"),
                                        new JsonPair("position", position), new JsonPair("total", total)));
                            }
                        })));
    }

    /** Answers the pending backup pick (copied into its dir) or save (written from its file); a cancel answers null / false. */
    private void backupResult(boolean pick, Uri uri) {
        // The backup handler keeps its pending reply, target dir and source path in untyped
        // fields, which are cast here.
        MethodResult reply = (MethodResult) backupHandler.pending;
        if (reply == null) {
            return;
        }
        backupHandler.pending = null;
        File dir = (File) backupHandler.current;
        String path = (String) backupHandler.extra;
        // A pick answers null and a save answers false, both on cancel and when the work throws.
        Object cancelled = pick ? null : Boolean.FALSE;
        answerOffMain(reply, cancelled, () -> uri == null ? cancelled
                : pick ? backupHandler.copyPickedFile(uri, dir) : backupHandler.writeBackup(uri, new File(path)));
    }

    /** Picks run off the main thread; the reply goes back on it (failed when the work throws). */
    private void answerOffMain(MethodResult reply, Object failed, Callable<Object> work) {
        // The work runs on a new thread, and its answer comes back through runOnUiThread.
        new Thread(() -> {
            // answer starts as the failure value, so after an exception is logged that value is
            // what gets sent.
            Object answer = failed;
            try {
                answer = work.call();
            } catch (Exception e) {
                Exceptions.log(e);
            }
            // The answer is copied to an effectively final local so the lambda can capture it.
            Object done = answer;
            runOnUiThread(() -> reply.success(done));
        }).start();
    }
}
