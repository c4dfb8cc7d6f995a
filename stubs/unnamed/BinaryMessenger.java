package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the Flutter engine's messenger (no Flutter engine exists here). It routes a channel
 * name to the handler registered for it, with plain Java objects as messages and no codec. The Dart
 * side is played by whatever {@link #dartSide} holds (the start console, a test): running the Dart
 * entrypoint hands it this messenger, and without one nothing runs.
 */
public final class BinaryMessenger {
    /** Plays the Dart side of every engine whose entrypoint runs; null runs nothing. */
    public static volatile Consumer<BinaryMessenger> dartSide;

    private final Map<String, MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventStreamHandler> streamHandlers = new ConcurrentHashMap<>();

    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventStreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Runs the Dart entrypoint: hands this messenger to the Dart side, if one plays it. */
    public void runDartEntrypoint() {
        Consumer<BinaryMessenger> side = dartSide;
        if (side != null) {
            side.accept(this);
        }
    }

    /** A call from Dart: a channel without a handler answers not implemented, as a missing plugin does. */
    public void invokeMethod(String channel, String method, Object arguments, MethodResult reply) {
        MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Dart starts listening on an event channel; returns false when nothing serves it. */
    public boolean listen(String channel, EventSink sink) {
        EventStreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(sink);
        return true;
    }

    /** Dart stops listening on an event channel. */
    public void cancel(String channel) {
        EventStreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel();
        }
    }
}
