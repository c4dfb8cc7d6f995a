package unnamed

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlin.coroutines.Continuation

/**
 * Registers a network callback for the constraints' request (any network with internet access
 * when they name only a type) and sends whether such a network is there until the flow is closed.
 */
class SuspendBlock(
    private val constraints: WorkConstraints,
    private val observer: NetworkConstraintObserver,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    // Selects the behaviour of the merged class; 5 watches the network.
    @JvmField val type: Int
) : suspend (ProducerScope<Boolean>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Boolean>) {
        val request = constraints.networkRequest()
            ?: NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scope.trySend(true)
            }

            override fun onLost(network: Network) {
                scope.trySend(false)
            }
        }
        observer.connectivityManager.registerNetworkCallback(request, callback)
        scope.awaitClose { observer.connectivityManager.unregisterNetworkCallback(callback) }
    }
}
