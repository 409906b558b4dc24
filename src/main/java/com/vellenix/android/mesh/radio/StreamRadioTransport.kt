/*
 * Wraps a RadioByteStream as a RadioTransport. Outgoing frames are encoded with RadioFrameCodec
 * before writing. Incoming bytes are buffered until RadioFrameCodec yields complete frames, which
 * are handed to onData. The constructor attaches the read handler, so frames can be delivered
 * before start; stop detaches the handler and closes the stream.
 */
package com.vellenix.android.mesh.radio

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 基于 [RadioByteStream] 的电台传输基类：把模块字节流切成 [RadioFrameCodec] 帧并交付 onData。
 * isReady 由 start/stop 设置，发送失败时置为 false。
 */
open class StreamRadioTransport(
    override val id: String,
    override val displayName: String,
    private val stream: RadioByteStream,
    override val isReliable: Boolean = false,
    override val maxPacketSize: Int = RadioFrameCodec.MAX_PAYLOAD,
) : RadioTransport {

    override var onData: ((ByteArray) -> Unit)? = null

    private val ready = AtomicBoolean(false)
    private val buffer = ByteArrayOutputStream()

    override val isReady: Boolean get() = ready.get()

    override fun start() {
        // stop detached the read handler, so a restart attaches it again; the stream reopens on
        // the next write.
        stream.onRead = { onStreamRead(it) }
        ready.set(true)
    }

    override fun stop() {
        ready.set(false); stream.onRead = null; stream.close()
    }

    override fun broadcast(frame: ByteArray) {
        if (!ready.get()) return
        try {
            stream.write(RadioFrameCodec.encode(frame))
        } catch (_: Exception) {
            // Any write failure marks the link not ready, so later broadcasts are dropped until
            // start is called again.
            ready.set(false)
        }
    }

    /** 累积字节，解出完整帧，未完成的尾部留在缓冲区。 */
    private fun onStreamRead(bytes: ByteArray) {
        buffer.write(bytes)
        val (frames, remainder) = RadioFrameCodec.decode(buffer.toByteArray())
        buffer.reset(); if (remainder.isNotEmpty()) buffer.write(remainder)
        frames.forEach { onData?.invoke(it) }
    }

    init {
        stream.onRead = { onStreamRead(it) }
    }
}
