package com.vellenix.android.mesh.transport

import com.vellenix.android.mesh.radio.NearLinkRadioTransport
import com.vellenix.android.mesh.radio.RadioByteStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Channel choice and the stream radio behind a broadcast channel. */
class ChannelRulesTest {
    /** A byte pipe whose written bytes can be fed back as received ones. */
    private class LoopPipe : RadioByteStream {
        override var onRead: ((ByteArray) -> Unit)? = null
        val written = ArrayList<ByteArray>()
        override fun write(bytes: ByteArray) { written += bytes }
        override fun close() {}
    }

    @Test
    fun restartedRadioCarriesFramesItCanFitAndDirectedSendsTakeAPointToPointChannel() {
        val startedAt = System.currentTimeMillis()
        val pipe = LoopPipe()
        val radio = RadioChannel(NearLinkRadioTransport(pipe))
        val manager = ChannelManager()
        val received = ArrayList<ByteArray>()
        manager.register(radio)
        manager.onPacket = { _, _, bytes -> received += bytes }
        radio.start(); radio.stop(); radio.start()

        // A frame beyond what the radio's framing holds is not offered to it, and the radio stays up.
        assertFalse(manager.send(null, ByteArray(40_000)))
        assertTrue(radio.isReady())
        val frame = ByteArray(30_000) { it.toByte() }
        assertTrue(manager.send(null, frame))
        pipe.onRead?.invoke(pipe.written.single())
        assertArrayEquals(frame, received.single())
        // Bandwidth is in bits per second: 60,000 bytes moved at least 480,000 bits.
        val bandwidth = radio.probe().bandwidthBps
        val elapsed = maxOf(1L, System.currentTimeMillis() - startedAt)
        assertTrue(bandwidth >= 480_000L * 1000 / elapsed)

        val direct = object : Channel {
            val sent = ArrayList<LinkAddress?>()
            override val id = "direct"
            override val displayName = "direct"
            override val kind = ChannelKind.POINT_TO_POINT
            override val isReliable = true
            override val maxPacketSize = 1000
            override var onPacket: ((LinkAddress?, ByteArray) -> Unit)? = null
            override fun start() {}
            override fun stop() {}
            override fun isReady() = true
            override fun send(target: LinkAddress?, packet: ByteArray): Boolean { sent += target; return true }
            override fun probe() = ChannelQuality(cost = 1000)
        }
        manager.register(direct)
        assertTrue(manager.send(LinkAddress("peer"), byteArrayOf(1)))
        assertEquals(listOf(LinkAddress("peer")), direct.sent)
        // A broadcast still goes out on the radio, not the point-to-point link.
        assertTrue(manager.send(null, byteArrayOf(2)))
        assertEquals(2, pipe.written.size)
    }
}
