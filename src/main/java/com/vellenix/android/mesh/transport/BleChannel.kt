/*
 * Adapts a BLE mesh link to the Channel interface, addressing one connected endpoint per send.
 * Inbound messages from the link are counted and passed to onPacket with the sender endpoint as
 * their address. Successful sends are counted too. probe turns the traffic since the previous
 * probe into a rate and reports the larger of that rate and the provider's bandwidth. Every probe
 * call starts a new sampling window, so the measured rate depends on how often probe is called.
 */
package com.vellenix.android.mesh.transport

import com.vellenix.android.mesh.ble.BleVelleNix
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * BLE 适配器实现 [Channel]。点对点、有连接的链路。
 */
class BleChannel(
    private val ble: BleVelleNix,
    private val qualityProvider: () -> ChannelQuality = { BLE_DEFAULT_QUALITY },
) : Channel {

    override val id: String = "ble"
    override val displayName: String = "BLE"
    override val kind: ChannelKind = ChannelKind.POINT_TO_POINT
    override val isReliable: Boolean = false
    override val maxPacketSize: Int = BLE_MAX_PACKET

    override var onPacket: ((LinkAddress?, ByteArray) -> Unit)? = null

    private val sentBytes = AtomicLong()
    private val receivedBytes = AtomicLong()
    // Start of the probe window; it and the two snapshots below are overwritten by each probe
    // call.
    private var lastSampleAt = System.currentTimeMillis()
    private var lastSampleSent = 0L
    private var lastSampleReceived = 0L

    init {
        // The handler is set once, here; onPacket is read per message, so it can be assigned
        // later, and messages arriving while it is null are counted but dropped.
        ble.setOnMessage { endpointId, data ->
            receivedBytes.addAndGet(data.size.toLong())
            onPacket?.invoke(LinkAddress(endpointId), data)
        }
    }

    override fun start() = ble.start()
    override fun stop() = ble.stop()

    override fun isReady(): Boolean = ble.connectedAddresses.isNotEmpty()

    override fun send(target: LinkAddress?, packet: ByteArray): Boolean {
        // A null target, meaning broadcast, returns false at once, since this channel only
        // addresses single endpoints.
        val addr = target?.value ?: return false
        if (!ble.isConnected(addr)) return false
        return try {
            // sentBytes grows only after sendReliable returns normally; a thrown exception yields
            // false with nothing counted.
            ble.sendReliable(addr, packet); sentBytes.addAndGet(packet.size.toLong()); true
        } catch (e: Exception) {
            false
        }
    }

    override fun probe(): ChannelQuality {
        val static = qualityProvider()
        val now = System.currentTimeMillis()
        val dt = max(1L, now - lastSampleAt)
        val tx = sentBytes.get()
        val rx = receivedBytes.get()
        // Example: 3,000 bytes sent plus 2,000 received over 2,000 ms gives 5,000 * 1000 / 2,000 =
        // 2,500 bytes per second; dt is at least 1 to avoid division by zero.
        val bps = ((tx - lastSampleSent + (rx - lastSampleReceived)) * 1000) / dt
        lastSampleSent = tx; lastSampleReceived = rx; lastSampleAt = now
        // Measured traffic can only raise bandwidthBps above the provider's figure, never lower
        // it.
        return static.copy(bandwidthBps = maxOf(static.bandwidthBps, bps))
    }

    companion object {
        private const val BLE_MAX_PACKET = 65_536  // 单包逻辑上限
        private val BLE_DEFAULT_QUALITY = ChannelQuality(
            bandwidthBps = 2_500, rttMs = 50, lossRate = 0.01f, cost = 3)
    }
}
