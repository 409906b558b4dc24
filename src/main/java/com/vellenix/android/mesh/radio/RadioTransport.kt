/*
 * Common contract for broadcast radio links: callers start the link, check isReady, broadcast
 * frames and receive whole frames through onData.
 */
package com.vellenix.android.mesh.radio

/**
 * 电台（无线广播）通道抽象。语义是"向空口广播一段字节"，不感知可靠性。
 */
interface RadioTransport {
    val id: String
    val displayName: String
    val isReliable: Boolean get() = false
    val maxPacketSize: Int get() = 60_000

    /** 是否有可用的电台链路。 */
    val isReady: Boolean

    /** 启动/停止电台链路。 */
    fun start()
    fun stop()

    /** 向当前电台链路广播一帧。 */
    fun broadcast(frame: ByteArray)

    /** 从该电台链路收到一帧时回调。 */
    var onData: ((ByteArray) -> Unit)?
}
