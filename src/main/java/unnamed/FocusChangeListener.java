package unnamed;

import android.media.AudioManager;

/** The listener that the focus requests carry; speech goes on whatever the focus does. */
public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
