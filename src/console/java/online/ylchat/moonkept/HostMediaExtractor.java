package online.ylchat.moonkept;

import android.media.MediaDataSource;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/**
 * The host's extractor: serves the 16-bit PCM of WAV bytes it is handed as one raw audio track, and
 * no track of other bytes. (Robolectric files the tracks of all bytes under one name, so each
 * source clears those of the one before.)
 */
@Implements(android.media.MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) {
        reset();
        try {
            byte[] bytes = new byte[(int) source.getSize()];
            Wav wav = Wav.read(bytes, Math.max(0, source.readAt(0, bytes, 0, bytes.length)));
            if (wav != null && wav.bits == 16) {
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", wav.rate, wav.channels);
                addTrack(DataSource.toDataSource(source), format, Arrays.copyOfRange(bytes, wav.data, wav.data + (int) wav.size));
            }
        } catch (IOException ignored) {
            // Unread bytes serve no track.
        }
        super.setDataSource(source);
    }
}
