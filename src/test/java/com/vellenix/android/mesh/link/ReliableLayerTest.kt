/*
 * Tests that ReliableFrame's check rejects altered or cut frames, and then sends 10,000 bytes
 * between two ReliableLayers whose outgoing frames are collected into lists. Frames are delivered
 * by hand, one lost and one damaged, and a tick after a pause resends them until the data and its
 * finish come through in order.
 */
package com.vellenix.android.mesh.link

import com.vellenix.android.transport.reliable.ReliableFrame
import com.vellenix.android.transport.reliable.ReliableLayer
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reliable layer: CRC rejects damage, data is reassembled in order, lost frames are resent. */
class ReliableLayerTest {

    @Test
    fun crcReassemblyAndRetransmit() {
        val frame = ReliableFrame.newData(7, byteArrayOf(1, 2, 3), last = false)
        assertTrue(ReliableFrame.isValid(frame))
        // Changing byte 6 or cutting the frame to 5 bytes must both fail isValid.
        assertFalse(ReliableFrame.isValid(frame.copyOf().also { it[6] = 9 }))
        assertFalse(ReliableFrame.isValid(frame.copyOf(5)))

        val toB = ArrayList<ByteArray>()
        val toA = ArrayList<ByteArray>()
        val a = ReliableLayer { _, f -> toB += f }
        val b = ReliableLayer { _, f -> toA += f }
        val got = ByteArrayOutputStream()
        var finished = 0
        b.channel("A").apply { dataListener = { got.write(it) }; finishListener = { finished++ } }
        val sendA = a.channel("B")

        val data = ByteArray(10_000) { (it * 31).toByte() }
        sendA.write(data)
        sendA.finish()
        // 10,000 bytes = 4096 + 4096 + 1808, so three data frames and the end frame.
        assertEquals(4, toB.size) // 4096 + 4096 + 1808 + end frame
        val sent = toB.toList(); toB.clear()
        // Frame 1 is lost, frame 2 is damaged in transit; frames 0 and 3 arrive.
        b.onFrame("A", sent[0])
        b.onFrame("A", sent[2].copyOf().also { it[10] = (it[10] + 1).toByte() })
        b.onFrame("A", sent[3])
        // Only frame 0 is delivered; frame 3 waits behind the missing frame 1.
        assertEquals(ReliableFrame.MAX_PAYLOAD, got.size())
        assertEquals(0, finished)
        toA.forEach { a.onFrame("B", it) }; toA.clear()
        // Acks for frames 0 and 3 alone do not make the sender idle, since frames 1 and 2 are
        // still unacknowledged.
        assertFalse(sendA.isIdle)

        // The 1.1 s pause is what lets the following tick resend the unacknowledged frames.
        Thread.sleep(1_100)
        a.tick() // resends the unacknowledged frames 1..3
        toB.forEach { b.onFrame("A", it) }
        assertArrayEquals(data, got.toByteArray())
        assertEquals(1, finished)
        toA.forEach { a.onFrame("B", it) }
        assertTrue(sendA.isIdle)
    }
}
