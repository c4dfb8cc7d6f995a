/*
 * Answers method calls on the voice channel and streams events on the events channel. Speech and
 * play requests are stamped with the player's current generation and appended to its pending queue
 * rather than run here. Microphone calls create, retune or stop a SpeechSession whose loop runs on
 * its own thread through TaskDispatcher type 5. Both sides report through events, which reposts
 * each event to the main looper.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.Vad;

import java.util.Locale;
import java.util.Objects;

/**
 * Bridge between Dart and the voice: speech out through the [TtsVoicePlayer], the microphone
 * through a [SpeechSession]. Both send their events on the event channel.
 */
public final class VoiceMethodHandler implements MethodCallHandler, EventStreamHandler {
    public final Context context;
    public final Handler mainHandler;

    public final MethodChannelWrapper methodChannel;

    public final EventChannel eventChannel;

    public EventSink eventSink;

    /** Hands the voice threads' events to Dart on the main thread; dropped while nobody listens. */
    public final EventSink events;

    // Created by the first call that needs it.
    public TtsVoicePlayer player;

    public SpeechSession session;

    public VoiceMethodHandler(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.methodChannel = new MethodChannelWrapper(messenger, "online.ylchat.moonkept/voice");
        this.eventChannel = new EventChannel(messenger, "online.ylchat.moonkept/voice/events");
        this.mainHandler = new Handler(Looper.getMainLooper());
        // eventSink is read when the posted task runs on the main thread, so an event posted
        // before onCancel is dropped if the listener has left by then.
        this.events = event -> mainHandler.post(() -> {
            EventSink sink = eventSink;
            if (sink != null) {
                sink.invoke(event);
            }
        });

        // Registered after every field is set, so the handlers see a complete object.
        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public final void onListen(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public final void onCancel() {
        this.eventSink = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (call.method) {
            case "speak": {
                TtsVoicePlayer player = player();
                // Only queued here, since the player's worker takes it from pendingQueue; a
                // missing rate or pitch becomes 1.
                player.pendingQueue.add(new SpeakRequest(call.argument("id"), player.generation.get(),
                        (String) call.argument("text"), number(call, "rate"), number(call, "pitch")));
                break;
            }
            case "play": {
                TtsVoicePlayer player = player();
                player.pendingQueue.add(new PlayRequest(call.argument("id"), player.generation.get(),
                        (byte[]) call.argument("bytes")));
                break;
            }
            case "stop":
                player().cancelAll();
                break;
            case "communication":
                // Only a Boolean true turns it on; null or any other value, such as the string
                // "true", turns it off.
                player().setCommunicationMode(Objects.equals(call.argument("on"), true));
                break;
            case "micStart":
                // One capture at a time: a running one ends before the new one starts.
                if (session != null) {
                    session.running = false;
                }
                session = new SpeechSession(events, new OnlineRecognizer(), new Vad(), listenState(call));
                // Each session gets a new thread, and the old one is only told to stop through
                // running, never joined.
                new Thread(new TaskDispatcher(5, session), "moonkept-mic").start();
                break;
            case "micState":
                if (session != null) {
                    // Changes the live session's state in place; with no session the call is
                    // ignored but still answered.
                    session.listenState.set(listenState(call));
                }
                break;
            case "micStop":
                if (session != null) {
                    session.running = false;
                    session = null;
                }
                break;
            default:
                result.notImplemented();
                return;
        }
        // Every handled method answers null at once, and the speech and capture work reports later
        // through events.
        result.success(null);
    }

    /**
     * Created at first use and then kept, so every call shares one queue and one generation
     * counter.
     */
    public TtsVoicePlayer player() {
        if (player == null) {
            player = new TtsVoicePlayer(context, events);
        }
        return player;
    }

    /** Rate and pitch: 1 when not sent. */
    private static float number(MethodCall call, String key) {
        Number value = (Number) call.argument(key);
        return value != null ? value.floatValue() : 1f;
    }

    /** "off", "listen" or "watch"; LISTEN when not sent. */
    private static ListenState listenState(MethodCall call) {
        String state = (String) call.argument("state");
        // A name that matches no constant makes valueOf throw IllegalArgumentException; for
        // example, "Watch" becomes WATCH.
        return state != null ? ListenState.valueOf(state.toUpperCase(Locale.ROOT)) : ListenState.LISTEN;
    }
}
