package app.bridge

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Default-network callback registered by LiveSDK.initialize. A callback from an older generation
 * does nothing; a new default network drops the stale HTTP state, and a validated one releases
 * the calls waiting on the validation gate.
 */
class NetworkChangeCallback(private val generation: Long) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (generation != SdkRuntime.generation.get()) return
        val previous = SdkRuntime.defaultNetwork.value
        SdkRuntime.defaultNetwork.value = network
        if (previous != null && previous != network) {
            SdkRuntime.onDefaultNetworkChanged("available")
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        if (generation != SdkRuntime.generation.get()) return
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            SdkRuntime.validationGate.forceReady()
        }
    }

    override fun onLost(network: Network) {
        if (generation != SdkRuntime.generation.get()) return
        if (SdkRuntime.defaultNetwork.value == network) {
            SdkRuntime.defaultNetwork.value = null
            SdkRuntime.onDefaultNetworkChanged("lost")
        }
    }
}
