/*
 * Drives the voice method channel the way Dart calls it and checks what the handler sends back,
 * all under Robolectric. Before each test a Dart-side hook listens on the channel's events stream
 * and records every event map into one shared list, and then the activity is built. Each test
 * sends speak, play, stop, mic or communication calls through the activity's messenger, pumps the
 * main looper until the expected events show up, and asserts their order and contents. Helpers
 * build PCM tones and WAV byte arrays and pick events by id. Some tests reach the handler's
 * player, recognizer session and WAV decoder directly.
 */
package online.ylchat.moonkept;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Choreographer;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import unnamed.BinaryMessenger;
import unnamed.MethodResult;
import unnamed.PcmBuffer;
import unnamed.ReleasableResource;
import unnamed.ServiceRunner;
import unnamed.TaskDispatcher;
import unnamed.TtsVoicePlayer;
import unnamed.VoiceMethodHandler;
import unnamed.VsyncCallback;

/** The host's audio output plays what is written to it in real time, and its extractor serves WAV bytes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudioTrack.class, HostMediaExtractor.class})
public class VoiceTest {
    // Method calls go to this channel name, and events come back on the same name plus "/events".
    static final String VOICE = "online.ylchat.moonkept/voice";
    // The list must tolerate appends while the test thread streams or iterates it, because events
    // can arrive while a condition is being checked.
    final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // The static hook is set before the activity is built, so it is in place for the messenger
        // that the activity creates.
        BinaryMessenger.dartSide = messenger -> messenger.listen(VOICE + "/events", event -> events.add((Map<?, ?>) event));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void end() {
        // The hook is static, so clearing it keeps one test's listener out of the next test's
        // messenger.
        BinaryMessenger.dartSide = null;
    }

    // Pairs the arguments as key, value, key, value into the map, so an odd count fails on the
    // missing value. The call must be answered with success before invokeMethod returns. A
    // notImplemented reply or a late reply leaves answered false and fails the assertion.
    void call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        AtomicBoolean answered = new AtomicBoolean();
        activity.messenger.invokeMethod(VOICE, method, args, new MethodResult() {
            public void success(Object result) {
                answered.set(true);
            }

            public void notImplemented() {
            }
        });
        assertTrue(answered.get());
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, then idles the main looper and sleeps 5 ms before checking
        // again. The sleep gives playback and capture threads time to post their events between
        // looper passes.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Waits in real wall-clock time, not Robolectric's virtual clock, and keeps the main looper
    // draining the whole time.
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }

    // Lists the kinds for one id in arrival order and appends ":code" when the event has a code.
    // For example, an error event with code "tts" becomes "error:tts".
    List<String> kinds(Object id) {
        List<String> kinds = new ArrayList<>();
        for (Map<?, ?> event : events) {
            if (id.equals(event.get("id"))) {
                kinds.add(event.get("kind") + (event.containsKey("code") ? ":" + event.get("code") : ""));
            }
        }
        return kinds;
    }

    // True if any recorded event has the given kind and its entry under key equals value.
    boolean has(String kind, Object key, Object value) {
        return events.stream().anyMatch(e -> kind.equals(e.get("kind")) && value.equals(e.get(key)));
    }

    // Builds 16-bit little-endian mono PCM, 2 bytes per sample. The phase advances 0.3 rad per
    // sample, so one period is about 21 samples, and amplitude 12000 gives peaks near ±12000.
    static byte[] tone(int samples, int amplitude) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (amplitude * Math.sin(i * 0.3)));
        }
        return pcm.array();
    }

    /** A tone, then as long a silence. */
    static byte[] toneThenSilence(int samples, int amplitude) {
        // The tone fills samples * 2 bytes, and copyOf zero-pads to twice that. For 4000 samples
        // that is 8000 bytes of tone followed by 8000 zero bytes, which is 4000 silent samples.
        return Arrays.copyOf(tone(samples, amplitude), samples * 4);
    }

    /** The levels that went out while the id played: loud with the tone, 0 with the silence after it, then the closing 0. */
    void assertLevelsFollowToneThenSilence(String id) {
        // Keeps only the level values that carry this id, in order.
        List<Object> levels = events.stream().filter(e -> id.equals(e.get("id")) && "level".equals(e.get("kind")))
                .map(e -> e.get("level")).collect(Collectors.toList());
        // The first level, taken while the tone plays, must exceed 0.5.
        assertTrue(levels.toString(), (Double) levels.get(0) > 0.5);
        // The second-to-last level must be exactly 0 (delta 0), which shows the silent half
        // reached the meter before the closing event.
        assertEquals(levels.toString(), 0.0, (Double) levels.get(levels.size() - 2), 0);
    }

    // Builds a canonical RIFF/WAVE file at a fixed 8000 Hz. The fmt chunk has 16 bytes of body (24
    // with its header), holding the format tag (1 is integer PCM, 3 is IEEE float), channels, byte
    // rate = 8000 * channels * bits / 8, block align = channels * bits / 8, and bits per sample.
    // The RIFF size 36 + data length counts "WAVE" (4), the fmt chunk (24) and the data header (8)
    // plus the data, and the whole file is 44 + data length bytes.
    static byte[] wav(int tag, int channels, int bits, byte[] data, boolean dataFirst) {
        ByteBuffer fmt = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put("fmt ".getBytes()).putInt(16)
                .putShort((short) tag).putShort((short) channels).putInt(8000).putInt(8000 * channels * bits / 8)
                .putShort((short) (channels * bits / 8)).putShort((short) bits);
        ByteBuffer chunk = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN).put("data".getBytes())
                .putInt(data.length).put(data);
        ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(36 + data.length).put("WAVE".getBytes());
        // With dataFirst the data chunk comes before fmt, which the decoder is expected to refuse.
        return (dataFirst ? wav.put(chunk.array()).put(fmt.array()) : wav.put(fmt.array()).put(chunk.array())).array();
    }

    // The last text-to-speech instance the test has initialized. engine(int) compares against it
    // to detect a newly created one.
    TextToSpeech engine;

    /** Waits for the player to create a new engine, then finishes its initialization with the status. */
    TextToSpeech engine(int status) throws InterruptedException {
        // Waits until the shadow's last instance differs from the remembered one, so a reused
        // engine is never initialized twice. Then it calls onInit by hand, which is how SUCCESS or
        // ERROR reaches the player.
        TextToSpeech previous = engine;
        until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != previous);
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void speakPlaysTheSynthesizedWav() throws Exception {
        // Marks the language as available so the speak call passes the language check; the failure
        // test shows the nolang error when this is skipped.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        call("speak", "id", "s1", "text", "你好", "rate", 1.2, "pitch", 0.9);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        // The player synthesizes to a file rather than speaking directly, so the test waits until
        // synthesizeToFile has been called.
        until(() -> shadowOf(tts).getLastSynthesizeToFile() != null);
        File file = shadowOf(tts).getLastSynthesizeToFile();
        // The engine stand-in writes its own text into the file first: the WAV replaces it after.
        until(() -> file.length() > 0);
        // Overwrites the file with a real 16-bit mono WAV: 4000 samples of tone at amplitude
        // 12000, then 4000 silent samples.
        Files.write(file.toPath(), wav(1, 1, 16, toneThenSilence(4000, 12000), false));
        // The engine reports the file done under the utterance id that goes with the file name.
        shadowOf(tts).getUtteranceProgressListener().onDone("f" + file.getName().replaceAll("\\D", ""));
        until(() -> kinds("s1").contains("done"));
        List<String> kinds = kinds("s1");
        // The events run start, then levels, then a final level and done.
        assertEquals("start", kinds.get(0));
        assertEquals(List.of("level", "done"), kinds.subList(kinds.size() - 2, kinds.size()));
        assertLevelsFollowToneThenSilence("s1");
        // No direct speech happened, so the audio came only from the decoded file.
        assertNull(shadowOf(tts).getLastSpokenText());
        // The synthesized file is deleted once playback is over.
        assertFalse(file.exists());
    }

    @Test
    public void speakFailuresAndDirectSpeech() throws Exception {
        // An engine whose initialization fails gives this id a single error event with code "tts"
        // and nothing else.
        call("speak", "id", "a", "text", "你好");
        engine(TextToSpeech.ERROR);
        until(() -> kinds("a").equals(List.of("error:tts")));
        // The next speak waits for a fresh engine, because engine() requires a new instance. No
        // language was made available, so this one reports nolang.
        call("speak", "id", "b", "text", "你好");
        engine(TextToSpeech.SUCCESS);
        until(() -> kinds("b").equals(List.of("error:nolang")));
        // A file that holds no WAV is spoken by the engine itself.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // No new engine is awaited here: the engine that initialized successfully is reused for
        // the next call.
        TextToSpeech tts = engine;
        // Synthesis reports success, but the file only holds the shadow's own text, so decoding it
        // yields no WAV.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        call("speak", "id", "c", "text", "早安");
        until(() -> kinds("c").contains("done"));
        // The fallback passes the original text to the engine's speak.
        assertEquals("早安", shadowOf(tts).getLastSpokenText());
        assertEquals("start", kinds("c").get(0));
    }

    @Test
    public void playDecodesAndStopCancels() throws Exception {
        byte[] bytes = wav(1, 1, 16, toneThenSilence(4000, 8000), false);
        // Bytes that do not decode give only an error with code "decode", with no start event.
        call("play", "id", "bad", "bytes", "no audio".getBytes());
        until(() -> kinds("bad").equals(List.of("error:decode")));
        call("play", "id", "p1", "bytes", bytes);
        until(() -> kinds("p1").contains("done"));
        assertEquals("start", kinds("p1").get(0));
        assertLevelsFollowToneThenSilence("p1");
        // p3 is sent while p2 is still under way, so p3 cannot start before p2 finishes.
        call("play", "id", "p2", "bytes", bytes);
        call("play", "id", "p3", "bytes", bytes);
        until(() -> kinds("p2").contains("start"));
        call("stop");
        // The first wait lets the stop settle. Each clip is 8000 samples at 8000 Hz, which is 1 s,
        // so in the next 2 s either clip would have posted events had playback gone on.
        idleFor(100);
        int sent = events.size();
        idleFor(2000);
        assertEquals(sent, events.size());
        assertFalse(kinds("p2").contains("done"));
        // The stop also drops p3 before it ever starts, so p3 has no events at all.
        assertEquals(List.of(), kinds("p3"));
    }

    @Test
    public void destroyingTheActivityEndsTheVoice() throws Exception {
        call("speak", "id", "s", "text", "你好");
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        call("micStart");
        // methodHandlers is not reachable from the test, so the handler registered for VOICE is
        // read by reflection.
        VoiceMethodHandler voice = (VoiceMethodHandler) ReflectionHelpers.<Map<?, ?>>getField(activity.messenger, "methodHandlers").get(VOICE);
        controller.destroy();
        // Destroying the activity must end both the player's worker thread and the capture thread
        // named moonkept-mic.
        until(() -> !voice.player.workerThread.isAlive()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("moonkept-mic")));
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void communicationSwitchesFocusAndRouting() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = shadowOf(audio);
        // Two devices are offered; only the wired headset should be chosen for communication.
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadow.setAvailableCommunicationDevices(List.of(speaker, headset));
        call("communication", "on", true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertSame(headset, audio.getCommunicationDevice());
        // Turning communication on asks for transient audio focus. Turning it off restores normal
        // mode, clears the device and abandons that focus request.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadow.getLastAudioFocusRequest().durationHint);
        call("communication", "on", false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertNotNull(shadow.getLastAbandonedAudioFocusRequest());
    }

    /** A recognizer that hears what the test says. */
    static class Hearing extends OnlineRecognizer {
        /**
         * Volatile so the test thread's writes are seen by whatever thread calls getResult.
         */
        volatile String words = "";

        @Override
        public Result getResult(OnlineStream stream) {
            return new Result(words);
        }
    }

    @Test
    public void microphoneBargesInAndRecognizes() throws Exception {
        AtomicInteger amplitude = new AtomicInteger();
        AtomicInteger reads = new AtomicInteger();
        // Each read fills the buffer with a sine at the current amplitude and counts itself. The 2
        // ms sleep paces the capture loop, and an interrupt ends the read with a negative result.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (amplitude.get() * Math.sin(i * 0.3));
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return -3;
                }
                return size;
            }
        });
        // Starts capture in the "watch" state before the recognizer is swapped in.
        call("micStart", "state", "watch");
        VoiceMethodHandler voice = (VoiceMethodHandler) ReflectionHelpers.<Map<?, ?>>getField(activity.messenger, "methodHandlers").get(VOICE);
        Hearing hearing = new Hearing();
        // Replacing the recognizer after start works because the session field is read later,
        // while capture runs.
        voice.session.recognizer = hearing;
        // 100 ms of silent input must produce no events at all.
        idleFor(100);
        assertTrue(events.isEmpty());
        // Loud input with amplitude 8000 triggers a barge event. Partials then follow the words
        // set on the recognizer.
        amplitude.set(8000);
        until(() -> has("barge", "kind", "barge"));
        hearing.words = "你";
        until(() -> has("partial", "text", "你"));
        hearing.words = "你好";
        until(() -> has("partial", "text", "你好"));
        // Silence ends the utterance, and the final text is the last words heard.
        amplitude.set(0);
        until(() -> has("final", "text", "你好"));
        call("micStop");
        // The capture loop ends: its thread goes and the recorder is read no more.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("moonkept-mic")));
        // The read count is taken once the thread is gone and must not grow over the next 100 ms.
        int count = reads.get();
        idleFor(100);
        assertEquals(count, reads.get());

        // Every read now fails with a negative result, and starting the mic must report an error
        // with code "mic".
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
        call("micStart");
        until(() -> has("error", "code", "mic"));
    }

    @Test
    public void otherTaskTypesDoWhatTheySay() throws Exception {
        // Task type 0 applied to a started handler thread makes that thread end within 2 s.
        HandlerThread thread = new HandlerThread("t");
        thread.start();
        new TaskDispatcher(0, thread).run();
        thread.join(2000);
        assertFalse(thread.isAlive());
        List<String> done = new ArrayList<>();
        // Types 1, 3 and 4 release a resource, run a service, and post a vsync callback to the
        // choreographer.
        new TaskDispatcher(1, (ReleasableResource) () -> done.add("release")).run();
        new TaskDispatcher(3, (ServiceRunner) () -> done.add("loop")).run();
        new TaskDispatcher(4, new VsyncCallback(Choreographer.getInstance()) {
            public void onVsync(Choreographer.FrameData data) {
                done.add("vsync");
            }
        }).run();
        // The vsync callback only runs once the main looper advances a frame, so it is the last
        // entry recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("release", "loop", "vsync"), done);
    }

    @Test
    public void wavFormats() throws Exception {
        File file = new File(activity.getCacheDir(), "t.wav");
        // 8-bit is unsigned: 0x00 is the lowest sample, 0x80 silence.
        Files.write(file.toPath(), wav(1, 1, 8, new byte[]{0, (byte) 0x80, (byte) 0xff}, false));
        // Each 8-bit sample maps as (b - 128) << 8: 0 becomes -32768, 0x80 becomes 0, and 0xff
        // becomes 127 * 256 = 32512.
        assertArrayEquals(new short[]{-32768, 0, 32512}, TtsVoicePlayer.decodeWavFile(file).samples);
        // 24-bit keeps the two high bytes.
        Files.write(file.toPath(), wav(1, 1, 24, new byte[]{0x11, 0x22, 0x33}, false));
        // The bytes 11 22 33 are little-endian, so the value is 0x332211 and its top two bytes
        // give 0x3322.
        assertArrayEquals(new short[]{0x3322}, TtsVoicePlayer.decodeWavFile(file).samples);
        // Float is clamped and scaled.
        Files.write(file.toPath(), wav(3, 1, 32, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(2f).putFloat(-0.5f).array(), false));
        // 2.0 is clamped to 1.0, giving 32767. -0.5 * 32767 = -16383.5, which truncates to -16383.
        assertArrayEquals(new short[]{32767, -16383}, TtsVoicePlayer.decodeWavFile(file).samples);
        // Three channels mix down to mono; a data chunk before fmt is refused.
        Files.write(file.toPath(), wav(1, 3, 16, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 3).putShort((short) 6).putShort((short) -3).array(), false));
        PcmBuffer mono = TtsVoicePlayer.decodeWavFile(file);
        assertEquals(1, mono.channels);
        // The frame 3, 6, -3 averages to 6 / 3 = 2, and the result is a single mono sample.
        assertArrayEquals(new short[]{2}, mono.samples);
        Files.write(file.toPath(), wav(1, 1, 16, tone(4, 100), true));
        // The same valid tone is refused only because its data chunk comes first.
        assertNull(TtsVoicePlayer.decodeWavFile(file));
    }
}
