/*
 * Receiving half of a ReliableChannel. Frames failing the CRC or size check are dropped. Frames
 * are delivered strictly in sequence: an early frame is held (up to the window) until the gap
 * fills, and a repeated one is only acknowledged again. Every accepted frame is answered with an
 * ACK naming the highest sequence delivered in order and the free window. A frame flagged last
 * ends the stream through onFinish.
 */
package com.vellenix.android.transport.reliable

class ReliableReceiver(
    private val writeAck: (ByteArray) -> Unit,
    private val onData: (ByteArray) -> Unit,
    private val onFinish: () -> Unit,
) {
    private var expected = 0
    private val held = HashMap<Int, ByteArray>()

    @Synchronized
    fun handleFrame(frame: ByteArray) {
        if (!ReliableFrame.isValid(frame) || ReliableFrame.isAck(frame)) return
        val seq = ReliableFrame.seq(frame)
        if (seq >= expected && seq - expected < ReliableSender.WINDOW) {
            held[seq] = frame
            while (true) {
                val f = held.remove(expected) ?: break
                expected++
                val payload = ReliableFrame.payload(f)
                if (payload.isNotEmpty()) onData(payload)
                if (ReliableFrame.isLast(f)) onFinish()
            }
        }
        // Nothing delivered yet acknowledges -1, which clears no frame at the sender.
        writeAck(ReliableFrame.newAck(expected - 1, ReliableSender.WINDOW - held.size))
    }
}
