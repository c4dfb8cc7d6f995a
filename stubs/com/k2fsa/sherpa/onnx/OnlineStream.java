// Stand-in for the sherpa-onnx speech engine's stream (the engine and its models cannot be had
// here): holds the samples fed to it until the recognizer decodes them.
package com.k2fsa.sherpa.onnx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class OnlineStream {
    final ArrayDeque<float[]> fed = new ArrayDeque<>();
    int sampleRate = 16000;
    /** Samples decoded since the last loud one. */
    long trailingSilence;
    /** The ended stretches of speech since the last reset, and the loud samples of the open one. */
    final List<String> heard = new ArrayList<>();
    long speech;

    public void acceptWaveform(float[] samples, int sampleRate) {
        fed.addLast(samples.clone());
        this.sampleRate = sampleRate;
    }

    public void release() {
        fed.clear();
    }
}
