package com.vellenix.android.mesh.wifi

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException

/** Joining a peer's hotspot dials that hotspot's gateway, not the one of the network the device is still on. */
@RunWith(RobolectricTestRunner::class)
class HotspotJoinTest {
    @Test
    fun joinWaitsForTheHotspotBeforeDialingItsGateway() {
        val context = RuntimeEnvironment.getApplication()
        val wifi = shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        fun onNetwork(ssid: String) = wifi.setConnectionInfo(
            ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid); shadowOf(it).setNetworkId(1) },
        )
        // Both networks hand out 127.0.0.1 as gateway here, so only the timing tells them apart.
        wifi.setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F })
        onNetwork("home")
        ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { server ->
            val hotspot = WifiHotspotTransport(context)
            hotspot.connectToHotspot("meshspot", "secret-pass", server.localPort)
            server.soTimeout = 1_500
            assertThrows(SocketTimeoutException::class.java) { server.accept() }
            onNetwork("meshspot")
            server.soTimeout = 5_000
            server.accept().close()
            hotspot.stop()
        }
    }
}
