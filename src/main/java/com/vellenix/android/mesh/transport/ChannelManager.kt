/*
 * Keeps channels keyed by id and funnels all their inbound packets into one callback that also
 * names the source channel. send picks the single ready channel with the highest probe score that
 * fits the packet and can address its target. broadcast hands the packet to every ready broadcast
 * channel that fits it. Because bestFor calls probe on each candidate, routing also resets the
 * channels' traffic sampling windows.
 */
package com.vellenix.android.mesh.transport

import java.util.concurrent.ConcurrentHashMap

/** 持有当前所有可用通道的注册表，供查询/选路/驱动发送。 */
class ChannelManager {
    /**
     * Keyed by id, so registering another channel with the same id replaces the map entry while
     * the earlier channel keeps its forwarding callback.
     */
    private val channels = ConcurrentHashMap<String, Channel>()

    /**
     * 入站数据包回调，注册到 Channel.onPacket。
     * volatile 保证跨线程可见性。
     */
    @Volatile
    var onPacket: ((Channel, from: LinkAddress?, bytes: ByteArray) -> Unit)? = null

    /** 注册通道并接管其报文回调（转发至统一 onPacket）。 */
    fun register(ch: Channel) {
        // The lambda reads onPacket at delivery time, so assigning it after register still takes
        // effect.
        ch.onPacket = { from, bytes -> onPacket?.invoke(ch, from, bytes) }
        channels[ch.id] = ch
    }

    /** 解除通道的报文回调并注销。 */
    fun unregister(ch: Channel) {
        ch.onPacket = null
        // Removal is by id, so it removes whichever channel currently holds that id.
        channels.remove(ch.id)
    }

    fun channel(id: String): Channel? = channels[id]
    fun all(): List<Channel> = channels.values.toList()
    fun ready(): List<Channel> = channels.values.filter { it.isReady() }
    fun reliable(): List<Channel> = channels.values.filter { it.isReady() && it.isReliable }

    /**
     * 为一个大小为 [size] 的包选质量得分最高的就绪通道。
     */
    fun bestFor(size: Int, needReliable: Boolean, kind: ChannelKind? = null): Channel? =
        channels.values
            .asSequence()
            .filter {
                it.isReady() && size <= it.maxPacketSize && (!needReliable || it.isReliable) &&
                    (kind == null || it.kind == kind)
            }
            .maxByOrNull { it.probe().score() }

    /**
     * 广播：向所有 ready 的广播通道同时发送。
     */
    fun broadcast(packet: ByteArray) {
        // Channels smaller than the packet are skipped, and send results are ignored, so nothing
        // reports whether any channel accepted it.
        ready().filter { it.kind == ChannelKind.BROADCAST && packet.size <= it.maxPacketSize }
            .forEach { it.send(null, packet) }
    }

    /** 发送一个包走最优通道；null 目标只走广播通道，定向目标只走点对点通道。 */
    fun send(target: LinkAddress?, packet: ByteArray): Boolean {
        val kind = if (target == null) ChannelKind.BROADCAST else ChannelKind.POINT_TO_POINT
        return bestFor(packet.size, needReliable = false, kind = kind)?.send(target, packet) ?: false
    }
}
