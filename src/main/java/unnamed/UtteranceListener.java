/*
 * Records speech engine progress on the SynthesisCallback that the player keeps under each
 * utterance id. A start sets started, while done or error sets success and releases the callback's
 * latch so that a thread waiting on it can go on. Ids with no registered callback are ignored.
 */
package unnamed;

import android.speech.tts.UtteranceProgressListener;

/** Completes the player's callback registered under the utterance id. */
public final class UtteranceListener extends UtteranceProgressListener {
    public final TtsVoicePlayer player;

    public UtteranceListener(TtsVoicePlayer player) {
        this.player = player;
    }

    @Override
    public void onStart(String utteranceId) {
        SynthesisCallback callback = player.pendingCallbacks.get(utteranceId);
        if (callback != null) {
            callback.started = true;
        }
    }

    @Override
    public void onDone(String utteranceId) {
        finish(utteranceId, true);
    }

    @Override
    public void onError(String utteranceId) {
        finish(utteranceId, false);
    }

    private void finish(String utteranceId, boolean success) {
        // Done and error share this path, and only the success flag differs.
        SynthesisCallback callback = player.pendingCallbacks.get(utteranceId);
        if (callback != null) {
            callback.success = success;
            callback.done.countDown();
        }
    }
}
