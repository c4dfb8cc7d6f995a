package unnamed;

import android.os.RemoteException;

/** A connection to a remote service. */
public interface RemoteConnection {
    void disconnect() throws RemoteException;
}
