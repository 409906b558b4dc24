/*
 * Checks that PeerCapabilities survives both the compact and the JSON encodings without change,
 * for a fully filled value and for one that mostly holds defaults, and that decoding null in
 * either form gives EMPTY.
 */
package com.vellenix.android.mesh.link

import com.vellenix.android.mesh.PeerCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Capabilities carried in hellos must come back unchanged from both wire forms. */
@RunWith(RobolectricTestRunner::class)
class PeerCapabilitiesTest {

    @Test
    fun compactAndJsonRoundTrip() {
        // Every field is set, so a field that either encoding drops or alters would break the
        // equality check.
        val full = PeerCapabilities(
            transports = setOf("ble", "wifi-p2p", "lan"), canHotspot = true, canP2pGo = true,
            hasInternet = false, p2pAddress = "02:00:00:00:00:01", classicAddr = "AA:BB:CC:DD:EE:FF",
            uplink = "wifi", battery = 42, charging = true,
        )
        // Only two fields are set; the rest keep their defaults, which must also come back equal.
        val bare = PeerCapabilities(canP2pGo = true, battery = 7)
        for (c in listOf(full, bare)) {
            assertEquals(c, PeerCapabilities.fromCompact(c.toCompact()))
            assertEquals(c, PeerCapabilities.fromJson(c.toJson()))
        }
        assertEquals(PeerCapabilities.EMPTY, PeerCapabilities.fromCompact(null))
        assertEquals(PeerCapabilities.EMPTY, PeerCapabilities.fromJson(null))
    }
}
