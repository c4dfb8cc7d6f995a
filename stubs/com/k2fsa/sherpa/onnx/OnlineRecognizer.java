// Stand-in for the sherpa-onnx streaming recognizer (the engine and its models cannot be had here).
// It hears no words: its text stays empty. It decodes the fed samples only to find an endpoint,
// 2.4 s of quiet.
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizer {
    public OnlineStream createStream(String hotwords) {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return !stream.fed.isEmpty();
    }

    public void decode(OnlineStream stream) {
        float[] samples = stream.fed.pollFirst();
        if (samples != null) {
            stream.trailingSilence = Vad.isLoud(samples) ? 0 : stream.trailingSilence + samples.length;
        }
    }

    public Result getResult(OnlineStream stream) {
        return new Result("");
    }

    public boolean isEndpoint(OnlineStream stream) {
        return stream.trailingSilence >= stream.sampleRate * 12L / 5;
    }

    public void reset(OnlineStream stream) {
        stream.fed.clear();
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
