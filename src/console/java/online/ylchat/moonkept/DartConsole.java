package online.ylchat.moonkept;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.BinaryMessenger;
import unnamed.MethodResult;

/**
 * The start: runs MainActivity under Robolectric (the Android host) and plays the Dart side. Each
 * line of standard input, {@code <plugin> <method> [JSON arguments]}, is sent as a method call on
 * the channel {@code online.ylchat.moonkept/<plugin>}; {@code job <plugin> <method> [JSON]} goes to
 * the engine of the scheduled job that {@code host job} started; {@code host ...} lines play what
 * Android's user and screens do ({@link Host}). Each reply and each event of the plugins' event
 * channels is printed as one line, and on exit each call that got no answer. The main looper runs
 * on real time; the host answers the speech engine's start-up, and its speech engine, audio output,
 * extractor and microphone ({@link HostSpeech}, {@link HostAudioTrack}, {@link HostMediaExtractor},
 * {@link Host#listen}) work in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudioTrack.class, HostMediaExtractor.class, HostMetadataRetriever.class, HostSpeech.class})
public class DartConsole {
    static final String[] PLUGINS = {"chores", "music", "backup", "voice"};
    static final String END = "";
    static volatile long lastPrint;
    /** The lines of the calls not answered yet, by call number. */
    static final Map<Integer, String> unanswered = new ConcurrentHashMap<>();
    static final AtomicInteger calls = new AtomicInteger();
    /** The engines: the app's, and the scheduled job's once it runs. */
    static volatile BinaryMessenger app, job;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(DartConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
        lastPrint = System.currentTimeMillis();
    }

    @Test
    public void run() throws Exception {
        BinaryMessenger.dartSide = messenger -> {
            String engine = app == null ? "" : "job ";
            if (app == null) {
                app = messenger;
            } else {
                job = messenger;
            }
            for (String plugin : PLUGINS) {
                messenger.listen("online.ylchat.moonkept/" + plugin + "/events",
                        event -> print(engine + plugin + " event " + JSONObject.wrap(event)));
            }
        };
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        Host.playFiles();
        Host.listen();
        Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } catch (IOException ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        print("ready");
        TextToSpeech engine = null;
        // A line is taken 100 ms after the one before once its calls are answered, else after
        // 1.5 s. After the input ends, the console stays while calls are unanswered or events came
        // in the last 2 s, 10 s at most.
        long last = System.currentTimeMillis();
        long taken = 0;
        long end = Long.MAX_VALUE;
        while (System.currentTimeMillis() < end
                && (end == Long.MAX_VALUE || !unanswered.isEmpty() || System.currentTimeMillis() - lastPrint < 2000)) {
            boolean ready = System.currentTimeMillis() - taken >= (unanswered.isEmpty() ? 100 : 1500);
            String line = ready ? lines.poll(10, TimeUnit.MILLISECONDS) : null;
            if (!ready) {
                Thread.sleep(10);
            }
            long now = System.currentTimeMillis();
            if (line != null) {
                taken = now;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != engine && shadowOf(tts).getOnInitListener() != null) {
                engine = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            host.poll();
            if (line == END) {
                end = now + 10_000;
            } else if (line != null && line.startsWith("host")) {
                host.run(line);
            } else if (line != null && line.startsWith("job ")) {
                if (job == null) {
                    print("job error no job has run");
                } else {
                    send(job, "job ", line.substring(4).trim());
                }
            } else if (line != null) {
                send(app, "", line);
            }
        }
        unanswered.values().forEach(call -> print("unanswered " + call));
    }

    static void send(BinaryMessenger messenger, String engine, String line) {
        String[] parts = line.split("\\s+", 3);
        String plugin = engine + parts[0];
        Object arguments;
        try {
            arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            // Bytes are given as "@<path>": that file's bytes.
            if (arguments instanceof Map && ((Map<?, ?>) arguments).get("bytes") instanceof String path && path.startsWith("@")) {
                ((Map<String, Object>) arguments).put("bytes", Files.readAllBytes(Paths.get(path.substring(1))));
            }
        } catch (Exception e) {
            print(plugin + " error " + e);
            return;
        }
        int call = calls.incrementAndGet();
        unanswered.put(call, engine + line);
        try {
            messenger.invokeMethod("online.ylchat.moonkept/" + parts[0], parts.length > 1 ? parts[1] : "", arguments,
                    new MethodResult() {
                        @Override
                        public void success(Object result) {
                            print(plugin + " reply " + JSONObject.wrap(result));
                            unanswered.remove(call);
                        }

                        @Override
                        public void notImplemented() {
                            print(plugin + " notImplemented");
                            unanswered.remove(call);
                        }
                    });
        } catch (RuntimeException e) {
            // What Flutter answers when a handler throws.
            print(plugin + " error " + e);
            unanswered.remove(call);
        }
    }

    /** JSON values as the Dart codec hands them to Java: maps, lists, strings, numbers, booleans. */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
