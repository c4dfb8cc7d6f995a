package online.ylchat.moonkept;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/** The host's metadata retriever: a file that exists lasts as long as MediaPlayer plays it; other keys stay Robolectric's. */
@Implements(MediaMetadataRetriever.class)
public class HostMetadataRetriever extends ShadowMediaMetadataRetriever {
    private File file;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        file = new File(path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        boolean length = keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && file != null && file.isFile();
        return length ? String.valueOf(Host.durationMillis(file)) : super.extractMetadata(keyCode);
    }
}
