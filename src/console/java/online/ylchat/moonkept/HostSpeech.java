package online.ylchat.moonkept;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's speech engine: synthesizes each character of a text as a 120 ms syllable of a 220 Hz
 * tone and 30 ms of quiet, a 16 kHz WAV, and tells the utterance done. It speaks no empty text.
 */
@Implements(TextToSpeech.class)
public class HostSpeech extends ShadowTextToSpeech {
    static final int RATE = 16000;

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        if (text.length() == 0) {
            return TextToSpeech.ERROR;
        }
        short[] samples = new short[text.length() * RATE * 150 / 1000];
        int syllable = RATE * 120 / 1000;
        for (int i = 0; i < samples.length; i++) {
            int at = i % (RATE * 150 / 1000);
            samples[i] = at < syllable ? (short) (12000 * Math.sin(Math.PI * at / syllable) * Math.sin(2 * Math.PI * 220 * i / RATE)) : 0;
        }
        Files.write(file.toPath(), Wav.of(RATE, samples));
        getUtteranceProgressListener().onStart(utteranceId);
        getUtteranceProgressListener().onDone(utteranceId);
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        return text.length() == 0 ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
    }
}
