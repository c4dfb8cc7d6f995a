/*
 * Routes communication audio to the chosen device through AudioManager; it needs API 31 and
 * returns whether the device was set.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class AudioDeviceRouting {
    private AudioDeviceRouting() {
    }

    /** API 31. */
    public static boolean setCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
        return audioManager.setCommunicationDevice(device);
    }
}
