/*
 * Wraps a radio transport as a connectionless broadcast Channel. Id, name, reliability and packet
 * size are read from the transport on every access. Inbound data is counted and delivered with a
 * null source. Outbound packets go out only when no target is given. probe measures traffic since
 * the previous probe and can only raise the provider's bandwidth. With the default provider, every
 * quality field starts at zero, so the measured rate alone drives the score.
 */
package com.vellenix.android.mesh.transport

import com.vellenix.android.mesh.radio.RadioTransport
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * 将任一 [RadioTransport] 适配为 [Channel]。
 * 无连接广播通道，不支持点对点寻址。
 */
class RadioChannel(
    private val radio: RadioTransport,
    private val qualityProvider: () -> ChannelQuality = { ChannelQuality() },
) : Channel {

    // Evaluated on every access, so the id ChannelManager keys this channel by is whatever
    // radio.id returns at registration.
    override val id: String get() = radio.id
    override val displayName: String get() = radio.displayName
    override val kind: ChannelKind = ChannelKind.BROADCAST
    override val isReliable: Boolean get() = radio.isReliable
    override val maxPacketSize: Int get() = radio.maxPacketSize

    override var onPacket: ((LinkAddress?, ByteArray) -> Unit)? = null

    private val tx = AtomicLong(); private val rx = AtomicLong()
    private var sampleAt = System.currentTimeMillis()
    private var sampleTx = 0L; private var sampleRx = 0L

    init {
        // Set once at construction; data arriving before onPacket is assigned is counted but
        // dropped.
        radio.onData = { data ->
            rx.addAndGet(data.size.toLong())
            onPacket?.invoke(null, data)   // 无点对点来源地址
        }
    }

    override fun start() = radio.start()
    override fun stop() = radio.stop()
    override fun isReady(): Boolean = radio.isReady

    override fun send(target: LinkAddress?, packet: ByteArray): Boolean {
        // Any non-null target fails even when the radio is ready, so ChannelManager.send with an
        // address cannot succeed through this channel.
        if (!isReady() || target != null) return false   // 无连接广播：不接受定向寻址
        return try {
            // tx is incremented only after broadcast returns normally.
            radio.broadcast(packet); tx.addAndGet(packet.size.toLong()); true
        } catch (e: Exception) {
            false
        }
    }

    override fun probe(): ChannelQuality {
        val static = qualityProvider()
        val now = System.currentTimeMillis()
        val dt = max(1L, now - sampleAt)
        val sent = tx.get()
        val received = rx.get()
        // Example: 1,000 bytes sent and 500 received across 500 ms gives 1,500 * 8 * 1000 / 500 =
        // 24,000 bits per second.
        val bps = ((sent - sampleTx + (received - sampleRx)) * 8 * 1000) / dt
        sampleTx = sent; sampleRx = received; sampleAt = now
        return static.copy(bandwidthBps = maxOf(static.bandwidthBps, bps))
    }
}
