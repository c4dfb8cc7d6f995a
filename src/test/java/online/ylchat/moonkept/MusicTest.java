/*
 * Drives the music method channel of a running MainActivity end to end: queue edits, playback and
 * repeat modes, shuffle rounds, listening time, launch from the notification, and the audio and
 * lyrics pickers. Setup resets MusicSession's static fields, makes ShadowMediaPlayer open only
 * existing files with a 5000 ms duration, creates empty tracks a to d, and records every event
 * sent on the events channel. The helpers send calls through activity.messenger and poll the main
 * looper until each is answered; the picker helper also returns a chosen list of files as the
 * activity result. The tests then compare the replies and state with the expected queue, current
 * id and playing flag.
 */
package online.ylchat.moonkept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.MethodResult;
import unnamed.MusicSession;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Events arrive on this name plus "/events".
     */
    static final String CHANNEL = "online.ylchat.moonkept/music";
    /**
     * The import must write these bytes out unchanged as the cover file.
     */
    static final byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1};
    MainActivity activity;
    /**
     * Every event map from the events channel, in arrival order; the tests read the last one.
     */
    final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // MusicSession keeps its player, mode and listening counters in static fields that outlive
        // an activity, so each test starts with no player, list mode and zero time.
        MusicSession.player = null;
        MusicSession.repeatMode = "list";
        MusicSession.playStartedAt = MusicSession.listenedMillis = 0;
        // Like a phone's player, only a file that exists opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new File(ReflectionHelpers.<String>getField(source, "dataSource")).isFile()
                ? new ShadowMediaPlayer.MediaInfo(5000, 0) : null);
        // The activity is built after the media rule is set, so its player follows that rule; the
        // 5000 ms duration is why the tests idle 5100 ms to reach a track's end.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new File(activity.getFilesDir(), "music").mkdirs();
        // Empty files are enough because the provider only checks that the file exists; the paths
        // match those that track(id) gives.
        for (String id : new String[]{"a", "b", "c", "d"}) {
            new File(activity.getFilesDir(), "music/" + id + ".mp3").createNewFile();
        }
        activity.messenger.listen(CHANNEL + "/events", event -> events.add((Map<?, ?>) event));
    }

    /**
     * Pairs the alternating keys and values into an ordered map; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A playable record with a file path relative to the files directory and a duration of 5.0.
     */
    static Map<String, Object> track(String id) {
        return args("id", id, "title", "Song " + id, "file", "music/" + id + ".mp3", "duration", 5.0);
    }

    /** Calls a method; the reply ("NI" for not implemented), waiting on the main looper up to 10 s. */
    Object call(MainActivity on, String method, Map<String, Object> arguments) throws Exception {
        // One-element arrays let the anonymous callback pass its result back to this method.
        Object[] reply = new Object[1];
        boolean[] answered = new boolean[1];
        on.messenger.invokeMethod(CHANNEL, method, arguments, new MethodResult() {
            public void success(Object result) {
                reply[0] = result;
                answered[0] = true;
            }

            public void notImplemented() {
                reply[0] = "NI";
                answered[0] = true;
            }
        });
        // Idles the main looper between 5 ms sleeps until the callback has run or 10 s pass; the
        // idle after the assert runs any work posted after the reply.
        for (long end = System.currentTimeMillis() + 10_000; !answered[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(method + " answered", answered[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /**
     * Ignores the method's own reply and returns a fresh state, so the asserts see the state after
     * the change whatever the method answers.
     */
    Map<?, ?> call(String method, Object... keysAndValues) throws Exception {
        call(activity, method, args(keysAndValues));
        return (Map<?, ?>) call(activity, "state", null);
    }

    /**
     * Moves the main looper's clock forward, which is how playback time passes in these tests.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void assertState(Map<?, ?> state, String id, boolean playing, String... queue) {
        assertEquals(id, state.get("id"));
        assertEquals(playing, state.get("playing"));
        assertEquals(Arrays.asList(queue), state.get("queue"));
    }

    @Test
    public void queueEditsAnswerTheStateAfterTheChange() throws Exception {
        // The "junk" entry and the record with only an id are dropped, leaving a, b, c; b becomes
        // current without playing, and the position comes back as a long.
        Map<?, ?> state = (Map<?, ?>) call(activity, "load", args("tracks", Arrays.asList(track("a"), "junk",
                args("id", "x"), track("b"), track("c")), "id", "b", "position", 1500, "mode", "one"));
        assertState(state, "b", false, "a", "b", "c");
        assertEquals(1500L, state.get("position"));
        assertEquals("one", state.get("mode"));
        assertState((Map<?, ?>) call(activity, "add", args("tracks", Arrays.asList(track("d")))), "b", false, "a", "b", "c", "d");
        assertState((Map<?, ?>) call(activity, "select", args("id", "c", "play", true)), "c", true, "a", "b", "c", "d");
        // The playing track gives way to the one that took its place, then to the new last one.
        assertState((Map<?, ?>) call(activity, "remove", args("id", "c")), "d", true, "a", "b", "d");
        assertState((Map<?, ?>) call(activity, "remove", args("id", "d")), "b", true, "a", "b");
        // Removing a track that is not current leaves both the current track and playback as they
        // are.
        assertState((Map<?, ?>) call(activity, "remove", args("id", "a")), "b", true, "b");
        // Emptying the queue clears the current id and stops playback.
        assertState((Map<?, ?>) call(activity, "remove", args("id", "b")), null, false);
        call(activity, "load", args("tracks", Arrays.asList(track("a")), "play", true));
        // Loading only records that lack an id replaces even a playing queue with an empty one.
        assertState((Map<?, ?>) call(activity, "load", args("tracks", Arrays.asList(args("file", "f")))), null, false);
        // A track whose file is gone does not play.
        assertState((Map<?, ?>) call(activity, "load", args("tracks", Arrays.asList(track("gone")), "play", true)), "gone", false, "gone");
    }

    @Test
    public void playbackFollowsTheRepeatModeAndReachesTheEventSink() throws Exception {
        call(activity, "load", args("tracks", Arrays.asList(track("a"), track("b"), track("c")), "play", true));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals("Song a", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // 5100 ms runs past the 5000 ms duration, so in list mode playback moves on to b.
        idle(5100);
        assertState(call("state"), "b", true, "a", "b", "c");
        assertEquals("c", call("next").get("id"));
        // next on the last track wraps to the first, and prev on the first wraps to the last.
        assertEquals("a", call("next").get("id"));
        assertEquals("c", call("prev").get("id"));
        assertEquals(4000L, call("seek", "position", 4000).get("position"));
        // prev at 4000 ms restarts the track instead of stepping back: position 0, and as the
        // later check shows, still c.
        assertEquals(0L, call("prev").get("position"));
        call("mode", "mode", "one");
        // In mode one the finished track starts again, so c stays current, while next still steps
        // to a.
        idle(5100);
        assertState(call("state"), "c", true, "a", "b", "c");
        assertEquals("a", call("next").get("id"));
        assertEquals(false, call("pause").get("playing"));
        assertEquals(true, call("toggle").get("playing"));
        assertEquals(false, call("toggle").get("playing"));
        call("play");
        // dismiss stops playback but keeps the queue and current track, and it removes the
        // notification.
        assertState(call("dismiss"), "a", false, "a", "b", "c");
        assertEquals(0, shadowOf(manager).size());
        idle(100);
        // After another 100 ms, time events have been sent, and the last event's state equals a
        // fresh state call.
        assertTrue(events.stream().anyMatch(e -> "time".equals(e.get("type"))));
        assertEquals(call("state"), events.get(events.size() - 1).get("state"));
    }

    @Test
    public void shuffleVisitsEveryTrackOncePerRound() throws Exception {
        // Dart may set the mode before there is any session.
        call("mode", "mode", "shuffle");
        // Loading can also set shuffle mode.
        call(activity, "load", args("tracks", Arrays.asList(track("a"), track("b"), track("c"), track("d")), "mode", "shuffle"));
        boolean shuffled = false;
        for (int deal = 0; deal < 20; deal++) {
            // Setting shuffle again before each deal is expected to start a new round.
            call("mode", "mode", "shuffle");
            List<Object> seen = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                seen.add(call("next").get("id"));
            }
            // Each round of four nexts visits all four tracks once and ends back on a.
            assertEquals(4, new HashSet<>(seen).size());
            assertEquals("a", seen.get(3));
            // Over 20 deals, at least one order must differ from list order b, c, d, a, or the
            // test fails.
            shuffled |= !seen.equals(Arrays.asList("b", "c", "d", "a"));
        }
        assertTrue(shuffled);
    }

    @Test
    public void takeListenedDrainsWholeSecondsAndTakeLaunchIsOneShot() throws Exception {
        call(activity, "load", args("tracks", Arrays.asList(track("a")), "play", true));
        idle(2500);
        // After 2500 ms of play, 2 whole seconds are taken and 500 ms are kept for later.
        assertEquals(Map.of("seconds", 2L, "id", "a"), call(activity, "takeListened", null));
        idle(1600);
        call("pause");
        idle(3000);
        // The kept 500 ms plus 1600 ms gives 2100 ms before the pause; the 3000 ms spent paused do
        // not count, so 2 seconds are taken.
        assertEquals(2L, ((Map<?, ?>) call(activity, "takeListened", null)).get("seconds"));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        call("play");
        // The notification's content intent opens a second activity, as a tap would.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity opened = controller.get();
        // takeLaunch hands over the track id once and then answers null; a new intent with the
        // same tap sets it again.
        assertEquals("a", call(opened, "takeLaunch", null));
        assertNull(call(opened, "takeLaunch", null));
        controller.newIntent(tap);
        assertEquals("a", call(opened, "takeLaunch", null));
        // Methods the channel does not know answer notImplemented, which call reports as "NI".
        assertEquals("NI", call(opened, "shuffleAll", null));
    }

    /** Picks the files through the picker: answers the pick's reply. */
    Object pick(String method, Map<String, Object> arguments, int resultCode, File... files) throws Exception {
        // Starts from the marker "none" because a real reply can be null; the loop below waits for
        // it to change.
        Object[] reply = {"none"};
        activity.messenger.invokeMethod(CHANNEL, method, arguments, new MethodResult() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void notImplemented() {
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // While the first pick is still open, a second pick answers null at once.
        assertNull("a second pick answers null", call(activity, method, arguments));
        // The chosen files come back as ClipData items with file URIs, the first in the
        // constructor and the rest added in order.
        ClipData clip = new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(Uri.fromFile(files[0])));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        // Unlike call, nothing is asserted on timeout, so "none" is returned.
        for (long end = System.currentTimeMillis() + 10_000; "none".equals(reply[0]) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply[0];
    }

    /**
     * Joins the parts into one file in the cache directory, replacing any earlier file with that
     * name.
     */
    File file(String name, byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Builds an ID3v2 frame: the four-character id, a big-endian 4-byte size that counts the
     * encoding byte with the body, two zero flag bytes, the encoding byte, then the body; a 9-byte
     * body gives size bytes 0, 0, 0, 10.
     */
    static byte[] frame(String id, int encoding, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        int size = body.length + 1;
        out.writeBytes(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, (byte) encoding});
        out.writeBytes(body);
        return out.toByteArray();
    }

    @Test
    public void pickAudioImportsTaggedFilesWithinTheRoom() throws Exception {
        Charset gbk = Charset.forName("GBK");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The APIC body: the MIME type and a NUL, a picture type byte, an empty NUL-ended
        // description, then the picture bytes.
        picture.writeBytes("image/png\0\3\0".getBytes(StandardCharsets.ISO_8859_1));
        picture.writeBytes(PNG);
        byte[] frames = new byte[0];
        // The title is UTF-8 under encoding 3, and the artist UTF-16 with a byte order mark under
        // encoding 1. The album is GBK bytes under encoding 0, yet it is expected to come back as
        // 月光.
        for (byte[] f : new byte[][]{frame("TIT2", 3, "Moon Song".getBytes(StandardCharsets.UTF_8)),
                frame("TPE1", 1, "\uFEFFLuna".getBytes(StandardCharsets.UTF_16LE)),
                frame("TALB", 0, "月光".getBytes(gbk)), frame("APIC", 0, picture.toByteArray())}) {
            frames = Arrays.copyOf(frames, frames.length + f.length);
            System.arraycopy(f, 0, frames, frames.length - f.length, f.length);
        }
        int n = frames.length;
        // An ID3 version 3 header with no flags. The tag size is split into four 7-bit groups,
        // high group first; for n = 200 the size bytes are 0, 0, 1, 72.
        byte[] header = {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)};
        // The 500 zero bytes after the tag make up the audio part.
        File tagged = file("moon.mp3", header, frames, new byte[500]);
        // With room 3, the three audio files moon, gone and plain are taken in order and
        // extra.flac counts as over. gone.mp3 fails, so two are added and the last import event
        // reads 3 of 3.
        Map<?, ?> summary = (Map<?, ?>) pick("pickAudio", args("room", 3), Activity.RESULT_OK, tagged,
                file("notes.txt", new byte[10]), new File(activity.getCacheDir(), "gone.mp3"),
                file("plain.ogg", new byte[300]), file("extra.flac", new byte[300]));
        List<?> added = (List<?>) summary.get("added");
        assertEquals(2, added.size());
        Map<?, ?> moon = (Map<?, ?>) added.get(0);
        assertEquals(Arrays.asList("Moon Song", "Luna", "月光", "moon.mp3"),
                Arrays.asList(moon.get("title"), moon.get("artist"), moon.get("album"), moon.get("name")));
        // The size is the whole file's length, tag included.
        assertEquals(tagged.length(), moon.get("size"));
        assertTrue(new File(activity.getFilesDir(), (String) moon.get("file")).isFile());
        String cover = (String) moon.get("cover");
        assertEquals("music/" + moon.get("id") + ".cover.png", cover);
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(new File(activity.getFilesDir(), cover).toPath())));
        // plain.ogg has no tag, so its title is empty.
        assertEquals("", ((Map<?, ?>) added.get(1)).get("title"));
        assertEquals(Arrays.asList(0, 1, false, 1, 1), Arrays.asList(summary.get("tooBig"), summary.get("failed"),
                summary.get("full"), summary.get("notAudio"), summary.get("over")));
        assertEquals(Map.of("type", "import", "position", 3, "total", 3), events.get(events.size() - 1));
        String plain = (String) ((Map<?, ?>) added.get(1)).get("id");
        // An imported record can be loaded and played just as the import returned it.
        assertState((Map<?, ?>) call(activity, "load", args("tracks", added.subList(1, 2), "play", true)), plain, true, plain);
    }

    @Test
    public void pickLyricsDecodesByBomOrGbkAndTellsErrors() throws Exception {
        // The three leading bytes are the UTF-8 byte order mark, which must not appear in the
        // text; a cancelled pick answers null.
        File lrc = file("a.lrc", new byte[]{-17, -69, -65}, "[00:01]你好".getBytes(StandardCharsets.UTF_8));
        assertNull(pick("pickLyrics", null, Activity.RESULT_CANCELED, lrc));
        // b.srt has no mark and is read as GBK, and c.vtt starts with the UTF-16LE mark. d.txt is
        // refused with error "type", and e.lrc, which does not exist, with error "read". Results
        // keep the pick order.
        List<?> texts = (List<?>) pick("pickLyrics", null, Activity.RESULT_OK, lrc,
                file("b.srt", "字幕".getBytes(Charset.forName("GBK"))),
                file("c.vtt", new byte[]{-1, -2}, "WEBVTT".getBytes(StandardCharsets.UTF_16LE)),
                file("d.txt", new byte[3]), new File(activity.getCacheDir(), "e.lrc"));
        assertEquals(Arrays.asList(Map.of("name", "a.lrc", "text", "[00:01]你好"), Map.of("name", "b.srt", "text", "字幕"),
                Map.of("name", "c.vtt", "text", "WEBVTT"), Map.of("name", "d.txt", "error", "type"),
                Map.of("name", "e.lrc", "error", "read")), texts);
    }
}
