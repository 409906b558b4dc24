package com.vellenix.android.mesh.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Link frame codec: a frame survives encode/decode; damaged or cut frames are rejected. */
class LinkFrameCodecTest {
    private val frame = LinkFrame(FrameType.DATA, LinkFrame.FLAG_RELIABLE, 5, 77, "nodé-A", "B", "hi".toByteArray())

    @Test
    fun roundTripAndCorruptFramesRejected() {
        val bytes = LinkFrameCodec.encode(frame)
        assertEquals(frame, LinkFrameCodec.decode(bytes))
        // Each single flipped byte (header, addresses, payload or CRC) must fail the check.
        for (i in bytes.indices) {
            val bad = bytes.copyOf().also { it[i] = (it[i].toInt() xor 0x10).toByte() }
            assertNull("flip at $i", LinkFrameCodec.decode(bad))
        }
        assertNull(LinkFrameCodec.decode(bytes.copyOf(bytes.size - 1)))
        assertNull(LinkFrameCodec.decode(ByteArray(0)))
        // A payload length within four of Int.MAX_VALUE is rejected rather than allocated.
        val huge = bytes.copyOf().also { java.nio.ByteBuffer.wrap(it).putInt(it.size - 4 - 2 - 4, Int.MAX_VALUE - 2) }
        assertNull(LinkFrameCodec.decode(huge))
    }
}
