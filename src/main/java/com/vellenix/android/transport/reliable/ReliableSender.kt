/*
 * Sending half of a ReliableChannel. write cuts data into frames of at most MAX_PAYLOAD bytes with
 * consecutive sequence numbers, finish adds an empty frame flagged last, and frames go out while
 * fewer than the peer's advertised window are unacknowledged. An ACK carries the highest sequence
 * received in order, so it clears every in-flight frame up to it. tick resends frames left
 * unacknowledged for RETRANSMIT_MS and sends whatever the window now allows.
 */
package com.vellenix.android.transport.reliable

import java.util.ArrayDeque

class ReliableSender(private val writeFrame: (ByteArray) -> Unit) {

    private class Pending(val seq: Int, val frame: ByteArray, var sentAt: Long = 0L)

    private val queue = ArrayDeque<Pending>()
    private val inFlight = ArrayDeque<Pending>()
    private var nextSeq = 0
    private var peerWindow = WINDOW

    @Synchronized
    fun write(data: ByteArray) {
        var off = 0
        while (off < data.size) {
            val len = minOf(ReliableFrame.MAX_PAYLOAD, data.size - off)
            queue.add(Pending(nextSeq, ReliableFrame.newData(nextSeq, data.copyOfRange(off, off + len), false)))
            nextSeq++
            off += len
        }
        pump()
    }

    @Synchronized
    fun finish() {
        queue.add(Pending(nextSeq, ReliableFrame.newData(nextSeq, ByteArray(0), true)))
        nextSeq++
        pump()
    }

    @Synchronized
    fun handleAck(frame: ByteArray) {
        if (!ReliableFrame.isValid(frame) || frame.size != ReliableFrame.ACK_LENGTH) return
        val acked = ReliableFrame.seq(frame)
        while (inFlight.isNotEmpty() && inFlight.peek().seq <= acked) inFlight.poll()
        peerWindow = ReliableFrame.ackWindowSize(frame)
        pump()
    }

    @Synchronized
    fun tick() {
        val now = System.currentTimeMillis()
        for (p in inFlight) {
            if (now - p.sentAt >= RETRANSMIT_MS) {
                p.sentAt = now
                writeFrame(p.frame)
            }
        }
        pump()
    }

    val isIdle: Boolean
        @Synchronized get() = queue.isEmpty() && inFlight.isEmpty()

    private fun pump() {
        // At least one frame may be in flight even when the peer advertised a zero window, so a
        // later ACK can reopen it.
        val limit = maxOf(1, minOf(peerWindow, WINDOW))
        while (queue.isNotEmpty() && inFlight.size < limit) {
            val p = queue.poll()
            p.sentAt = System.currentTimeMillis()
            inFlight.add(p)
            writeFrame(p.frame)
        }
    }

    companion object {
        const val WINDOW = 16
        const val RETRANSMIT_MS = 1_000L
    }
}
