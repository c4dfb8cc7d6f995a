/*
 * Reports network-related work constraints. observeNetwork returns a CallbackFlow that runs a
 * SuspendBlock built from the given constraints and this observer, with an empty coroutine context
 * and suspending overflow. isSatisfied is true when a spec carries a network request or any
 * network type other than NOT_REQUIRED.
 */
package unnamed;

import android.net.ConnectivityManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;

public final class NetworkConstraintObserver implements ConstraintTracker {
    public final ConnectivityManager connectivityManager;

    public NetworkConstraintObserver(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final CallbackFlow observeNetwork(WorkConstraints constraints) {
        return new CallbackFlow(new SuspendBlock(constraints, NetworkConstraintObserver.this, null, 5), EmptyCoroutineContext.INSTANCE, -2, BufferOverflow.SUSPEND);
    }

    @Override
    public final boolean isSatisfied(WorkSpec workSpec) {
        return workSpec.constraints.networkRequest() != null || workSpec.constraints.networkType != NetworkType.NOT_REQUIRED;
    }
}
