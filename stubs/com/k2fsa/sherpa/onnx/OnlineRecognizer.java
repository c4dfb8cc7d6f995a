// Stand-in for the sherpa-onnx streaming recognizer (the engine and its models cannot be had here).
// It hears no words: its text tells, one token a stretch of speech, how long each stretch fed since
// the last reset was loud, e.g. "[1.2s] [0.4s]"; a stretch ends after 0.3 s of quiet. It finds an
// endpoint after 2.4 s of quiet.
package com.k2fsa.sherpa.onnx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OnlineRecognizer {
    public OnlineStream createStream(String hotwords) {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return !stream.fed.isEmpty();
    }

    public void decode(OnlineStream stream) {
        float[] samples = stream.fed.pollFirst();
        if (samples == null) {
            return;
        }
        if (Vad.isLoud(samples)) {
            stream.speech += samples.length;
            stream.trailingSilence = 0;
        } else {
            stream.trailingSilence += samples.length;
            if (stream.speech > 0 && stream.trailingSilence >= stream.sampleRate * 3L / 10) {
                stream.heard.add(token(stream.speech, stream.sampleRate));
                stream.speech = 0;
            }
        }
    }

    private static String token(long samples, int sampleRate) {
        return String.format(Locale.ROOT, "[%.1fs]", samples / (double) sampleRate);
    }

    public Result getResult(OnlineStream stream) {
        List<String> tokens = new ArrayList<>(stream.heard);
        if (stream.speech > 0) {
            tokens.add(token(stream.speech, stream.sampleRate));
        }
        return new Result(String.join(" ", tokens));
    }

    public boolean isEndpoint(OnlineStream stream) {
        return stream.trailingSilence >= stream.sampleRate * 12L / 5;
    }

    public void reset(OnlineStream stream) {
        stream.fed.clear();
        stream.heard.clear();
        stream.speech = 0;
        stream.trailingSilence = 0;
    }

    public static class Result {
        private final String text;

        public Result(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
