package unnamed;

import android.net.NetworkRequest;
import java.util.Set;

/** What a piece of work needs before it may run. */
public final class WorkConstraints {
    public final NetworkRequestCompat requiredNetwork;
    public final NetworkType networkType;

    public WorkConstraints(NetworkRequestCompat requiredNetwork, NetworkType networkType, boolean requiresCharging,
                           boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow,
                           long contentTriggerUpdateDelayMillis, long contentTriggerMaxDelayMillis,
                           Set<?> contentUriTriggers) {
        this.requiredNetwork = requiredNetwork;
        this.networkType = networkType;
    }

    /** The exact network request the work names, or null when it names only a network type. */
    public NetworkRequest networkRequest() {
        return requiredNetwork.request;
    }
}
