/*
 * Pairs a sender and a receiver for one endpoint, and both write through the same writeFrame
 * callback. Inbound ACK frames go to the sender and all other frames go to the receiver; received
 * data and end-of-stream reach the listeners. The caller calls tick to advance the sender.
 */
package com.vellenix.android.transport.reliable

/**
 * Per-endpoint reliable transport: a [ReliableSender] for outgoing data plus a
 * [ReliableReceiver] for incoming data. Frames are injected by the caller and
 * outgoing frames and ACKs are written via [writeFrame].
 */
class ReliableChannel(
    val endpointId: String,
    private val writeFrame: (ByteArray) -> Unit,
) {
    private val sender = ReliableSender(writeFrame)
    /**
     * The lambdas read the listener fields when they fire, so listeners set after construction
     * still get called; while a listener is null, its event is dropped.
     */
    private val receiver = ReliableReceiver(
        writeAck = { ack -> writeFrame(ack) },
        onData = { data -> dataListener?.invoke(data) },
        onFinish = { finishListener?.invoke() },
    )

    /** Called for each incoming data payload. */
    var dataListener: ((ByteArray) -> Unit)? = null
    /** Called when the peer signals end-of-stream. */
    var finishListener: (() -> Unit)? = null

    fun write(data: ByteArray) = sender.write(data)
    fun finish() = sender.finish()

    /** Route an inbound frame by type. */
    fun onFrame(frame: ByteArray) {
        if (ReliableFrame.isAck(frame)) sender.handleAck(frame) else receiver.handleFrame(frame)
    }

    fun tick() = sender.tick()

    val isIdle: Boolean get() = sender.isIdle

    fun reset() {
        dataListener = null
        finishListener = null
    }
}
