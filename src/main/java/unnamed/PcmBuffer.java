package unnamed;

/** 16-bit samples, interleaved when there is more than one channel. */
public final class PcmBuffer {
    public final short[] samples;
    public final int sampleRate;
    public final int channels;

    public PcmBuffer(short[] samples, int sampleRate, int channels) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
