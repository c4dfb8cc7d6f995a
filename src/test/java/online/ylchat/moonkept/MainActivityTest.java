/*
 * Checks that MainActivity runs the Dart entrypoint only after its channel handlers are
 * registered, using the static BinaryMessenger.dartSide hook to supply the callback that runs as
 * that entrypoint.
 */
package online.ylchat.moonkept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.BinaryMessenger;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // dartSide is static, so it is cleared to keep this callback from running for activities
        // built in later tests.
        BinaryMessenger.dartSide = null;
    }

    /** The Dart entrypoint runs once the plugins are registered: a call it makes at once is answered. */
    @Test
    public void startRunsDartAfterThePluginsAreRegistered() {
        List<Object> replies = new ArrayList<>();
        MethodResult reply = new MethodResult() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        };
        // Both calls go out the moment the entrypoint runs; the music channel should reply with a
        // state map and the unregistered channel with notImplemented, checked straight after
        // setup.
        BinaryMessenger.dartSide = messenger -> {
            messenger.invokeMethod("online.ylchat.moonkept/music", "state", null, reply);
            messenger.invokeMethod("online.ylchat.moonkept/nothing", "state", null, reply);
        };
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, replies.size());
        assertTrue(replies.get(0) instanceof Map);
        assertEquals("notImplemented", replies.get(1));
    }
}
