/*
 * Tracks whether the device has a validated internet connection and over which link, from the
 * system's default network callbacks.
 */
package com.vellenix.android.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InternetStatus(context: Context) {
    /**
     * The connectivity service is looked up as nullable; when it is absent, no callback is
     * registered and the flows keep their starting values of false and "none".
     */
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online

    /** "wifi", "cellular", "ethernet", "other" or "none". */
    private val _uplink = MutableStateFlow("none")
    val uplink: StateFlow<String> = _uplink

    init {
        // Seeds both flows from the currently active network so they are correct before the first
        // callback arrives.
        update(cm?.getNetworkCapabilities(cm.activeNetwork))
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = update(caps)
            // Losing the default network passes null, which update turns into offline with uplink
            // "none".
            override fun onLost(network: Network) = update(null)
        })
    }

    fun uplinkType(): String = _uplink.value

    private fun update(caps: NetworkCapabilities?) {
        val online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Transports are tested in the order wifi, cellular, ethernet, so a network that reports
        // both wifi and cellular is labelled "wifi". The caps!! below cannot fail because online
        // is true only when caps is non-null.
        _uplink.value = when {
            !online -> "none"
            caps!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        // Uplink is written before online, so when a collector sees online change, uplink already
        // holds the matching link.
        _online.value = online
    }
}
