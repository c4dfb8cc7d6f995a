package online.ylchat.moonkept;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BinaryMessenger;
import unnamed.MethodResult;

/**
 * The start: runs MainActivity under Robolectric (the Android host) and plays the Dart side. Each
 * line of standard input, {@code <plugin> <method> [JSON arguments]}, is sent as a method call on
 * the channel {@code online.ylchat.moonkept/<plugin>}; each reply and each event of the plugins'
 * event channels is printed as one line.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    static final String[] PLUGINS = {"chores", "music", "backup", "voice"};

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(DartConsole.class).wasSuccessful() ? 0 : 1);
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    @Test
    public void run() throws Exception {
        BinaryMessenger.dartSide = messenger -> {
            for (String plugin : PLUGINS) {
                messenger.listen("online.ylchat.moonkept/" + plugin + "/events",
                        event -> print(plugin + " event " + JSONObject.wrap(event)));
            }
        };
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        print("ready");
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            String plugin = parts[0];
            Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            AtomicBoolean answered = new AtomicBoolean();
            activity.messenger.invokeMethod("online.ylchat.moonkept/" + plugin, parts[1], arguments,
                    new MethodResult() {
                        @Override
                        public void success(Object result) {
                            print(plugin + " reply " + JSONObject.wrap(result));
                            answered.set(true);
                        }

                        @Override
                        public void notImplemented() {
                            print(plugin + " notImplemented");
                            answered.set(true);
                        }
                    });
            // Lets the main thread run what the call posted until the reply comes, 10 s at most.
            for (long end = System.currentTimeMillis() + 10_000; !answered.get() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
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
