package unnamed;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.Vad;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.text.StringsKt;

/** One microphone capture: what its loop (TaskDispatcher type 5) reads, and where its events go. */
public final class SpeechSession {
    public volatile boolean running = true;
    public volatile OnlineRecognizer recognizer;
    public volatile Vad vad;
    public final AtomicReference<ListenState> listenState;
    /** Cleaned frames, taken in place of the raw ones while the state is not OFF. */
    public final ConcurrentLinkedQueue<float[]> pending = new ConcurrentLinkedQueue<>();
    public final EventSink eventSink;

    public SpeechSession(EventSink eventSink, OnlineRecognizer recognizer, Vad vad, ListenState state) {
        this.eventSink = eventSink;
        this.recognizer = recognizer;
        this.vad = vad;
        this.listenState = new AtomicReference<>(state);
    }

    public float[] pollSamples() {
        return pending.poll();
    }

    /** Sends the recognized text as a "partial" when it differs from text, and returns it. */
    public String drainResults(OnlineRecognizer recognizer, OnlineStream stream, String text) {
        String current = StringsKt.trim(recognizer.getResult(stream).getText()).toString();
        if (!current.equals(text)) {
            emit(MapUtils.of(new JsonPair("kind", "partial"), new JsonPair("text", current)));
        }
        return current;
    }

    public void emit(Map event) {
        eventSink.invoke(event);
    }
}
