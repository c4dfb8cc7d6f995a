package unnamed;

import android.net.NetworkRequest;
import java.util.Set;

/** What a piece of work needs before it may run. */
public final class WorkConstraints {
    public final gr0 requiredNetwork;
    public final NetworkType networkType;
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresStorageNotLow;
    public final long contentTriggerUpdateDelayMillis;
    public final long contentTriggerMaxDelayMillis;
    public final Set<?> contentUriTriggers;

    public WorkConstraints(gr0 requiredNetwork, NetworkType networkType, boolean requiresCharging,
                           boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow,
                           long contentTriggerUpdateDelayMillis, long contentTriggerMaxDelayMillis,
                           Set<?> contentUriTriggers) {
        this.requiredNetwork = requiredNetwork;
        this.networkType = networkType;
        this.requiresCharging = requiresCharging;
        this.requiresDeviceIdle = requiresDeviceIdle;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
        this.requiresStorageNotLow = requiresStorageNotLow;
        this.contentTriggerUpdateDelayMillis = contentTriggerUpdateDelayMillis;
        this.contentTriggerMaxDelayMillis = contentTriggerMaxDelayMillis;
        this.contentUriTriggers = contentUriTriggers;
    }

    /** The exact network request the work names, or null when it names only a network type. */
    public NetworkRequest networkRequest() {
        return requiredNetwork.request;
    }
}
