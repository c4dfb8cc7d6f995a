package online.ylchat.moonkept;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output: a track takes the 16-bit samples written to it, as many as its buffer
 * holds, and plays them at its rate in real time; the head counts the frames played.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
    @RealObject
    AudioTrack track;
    long written;
    long head;
    boolean playing;
    /** nanoTime up to which the head is counted. */
    long counted;

    private synchronized long advance() {
        long now = System.nanoTime();
        if (playing) {
            long frames = Math.min((now - counted) * track.getSampleRate() / 1_000_000_000L, written - head);
            head += frames;
            counted = head == written ? now : counted + frames * 1_000_000_000L / track.getSampleRate();
        }
        return head;
    }

    @Implementation
    protected synchronized int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                                  boolean isBlocking) {
        int channels = track.getChannelCount();
        long frames = Math.max(0, Math.min(sizeInShorts / channels, track.getBufferSizeInFrames() - (written - advance())));
        written += frames;
        return (int) frames * channels;
    }

    @Implementation
    protected synchronized void native_start() {
        advance();
        playing = true;
        counted = System.nanoTime();
    }

    @Implementation
    protected synchronized void native_pause() {
        advance();
        playing = false;
    }

    @Implementation
    @Override
    protected synchronized void flush() {
        super.flush();
        written = advance();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) advance();
    }
}
