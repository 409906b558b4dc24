package com.vellenix.android.mesh.link

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** NACK rules: gaps are requested, the sender resends exactly those, the window forgets old seqs. */
class LinkNackTest {

    @Test
    fun gapIsNackedAndResentOnlyWhenEnabled() {
        val tx = LinkReliableBroadcast(srcProvider = { "A" }, nackEnabled = true)
        val rx = LinkReliableBroadcast(srcProvider = { "B" }, nackEnabled = true)
        val frames = (1..5).map { tx.wrap(byteArrayOf(it.toByte())) }
        frames.filterIndexed { i, _ -> i != 2 }.forEach { rx.onReceived(it) }

        // Sending a NACK takes no DATA seq: rx's data after it leaves no gap at tx.
        tx.onReceived(rx.wrap(byteArrayOf(9)))
        val nack = rx.buildNack()!!
        tx.onReceived(rx.wrap(byteArrayOf(10)))
        assertNull(tx.buildNack())
        assertArrayEquals(intArrayOf(3), NackCodec.decode(LinkFrameCodec.decode(nack)!!.payload))
        val resent = ArrayList<ByteArray>()
        tx.onResend = { resent += it }
        assertNull(tx.onReceived(nack))
        assertEquals(1, resent.size)
        assertArrayEquals(frames[2], resent[0])
        assertArrayEquals(byteArrayOf(3), rx.onReceived(resent[0]))
        assertNull(rx.buildNack())

        // With NACK off, a NACK is ignored and none is built.
        val plain = LinkReliableBroadcast(srcProvider = { "C" })
        plain.onResend = { throw AssertionError("resend with NACK off") }
        plain.wrap(byteArrayOf(1))
        assertNull(plain.onReceived(nack))
        assertNull(plain.buildNack())
        // A NACK payload whose count exceeds its body decodes to nothing.
        assertEquals(0, NackCodec.decode(byteArrayOf(0, 0, 0, 9, 0, 0, 0, 1)).size)
    }

    @Test
    fun rxWindowSlidesAndDropsSeqsBehindIt() {
        val w = LinkRxWindow(capacity = 4)
        w.onFrame(10)
        w.onFrame(15) // window moves to 12..15
        assertArrayEquals(intArrayOf(12, 13, 14), w.missing())
        w.onFrame(11) // behind the window: ignored
        w.onFrame(13)
        assertArrayEquals(intArrayOf(12, 14), w.missing())
    }
}
