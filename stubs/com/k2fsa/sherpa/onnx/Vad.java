// Stand-in for the sherpa-onnx voice activity detector (the engine and its models cannot be had
// here): it judges speech by loudness. Speech starts with a frame above -40 dBFS and its segment
// ends after 0.5 s (16 kHz) of quieter frames.
package com.k2fsa.sherpa.onnx;

public class Vad {
    private boolean speech;
    private int quiet;
    /** Ended segments not yet popped; their samples are not kept. */
    private int segments;

    static boolean isLoud(float[] samples) {
        double sum = 0;
        for (float sample : samples) {
            sum += sample * sample;
        }
        return samples.length > 0 && Math.sqrt(sum / samples.length) >= 0.01;
    }

    public void acceptWaveform(float[] samples) {
        if (isLoud(samples)) {
            speech = true;
            quiet = 0;
        } else if (speech && (quiet += samples.length) >= 8000) {
            speech = false;
            segments++;
        }
    }

    public boolean empty() {
        return segments == 0;
    }

    public void pop() {
        if (segments > 0) {
            segments--;
        }
    }

    public boolean isSpeechDetected() {
        return speech;
    }

    public void reset() {
        speech = false;
        quiet = 0;
        segments = 0;
    }
}
