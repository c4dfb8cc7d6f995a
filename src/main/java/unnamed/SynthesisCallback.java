package unnamed;

import java.util.concurrent.CountDownLatch;

/** The progress of one utterance: started, then done with or without success. */
public final class SynthesisCallback {
    public final CountDownLatch done = new CountDownLatch(1);
    public volatile boolean success;
    public volatile boolean started;
}
