package unnamed;

import android.net.NetworkRequest;

/** Holds the network request a piece of work needs, or null. */
public final class NetworkRequestCompat {
    public final NetworkRequest request;

    public NetworkRequestCompat(NetworkRequest request) {
        this.request = request;
    }
}
