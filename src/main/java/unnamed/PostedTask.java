package unnamed;

import android.speech.tts.TextToSpeech;

import java.util.concurrent.CountDownLatch;

/** Run on the main looper: creates the player's speech engine and counts the latch down once it is initialized. */
public final class PostedTask implements Runnable {
    public final int type;
    public final TtsVoicePlayer player;
    public final CountDownLatch latch;

    public PostedTask(int type, TtsVoicePlayer player, CountDownLatch latch) {
        this.type = type;
        this.player = player;
        this.latch = latch;
    }

    @Override
    public void run() {
        player.tts = new TextToSpeech(player.context, status -> {
            player.ready = status == TextToSpeech.SUCCESS;
            latch.countDown();
        });
    }
}
