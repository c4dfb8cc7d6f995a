package unnamed;

import android.net.ConnectivityManager;

public final class NetworkConstraintObserver implements ConstraintTracker {
    public final ConnectivityManager connectivityManager;

    public NetworkConstraintObserver(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final CallbackFlow observeNetwork(WorkConstraints constraints) {
        return new CallbackFlow(new SuspendBlock(constraints, NetworkConstraintObserver.this, null, 5), EmptyContext.INSTANCE, -2, OverflowPolicy.SUSPEND);
    }

    @Override
    public final boolean isSatisfied(WorkSpec workSpec) {
        // True whenever the spec names a network request or any network type other than
        // NOT_REQUIRED. The current connection is not checked.
        return workSpec.constraints.networkRequest() != null || workSpec.constraints.networkType != NetworkType.NOT_REQUIRED;
    }
}
