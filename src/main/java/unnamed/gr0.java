package unnamed;

import android.net.NetworkRequest;

/** Holds the network request a piece of work needs, or null. */
public final class gr0 {
    public final NetworkRequest request;

    public gr0(NetworkRequest request) {
        this.request = request;
    }
}
