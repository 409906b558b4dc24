/*
 * Keeps one ReliableChannel per endpoint id and creates it on the first channel call. Each
 * channel's writes carry its endpoint id to the shared writeFrame, and tick advances all channels.
 */
package com.vellenix.android.transport.reliable

import java.util.concurrent.ConcurrentHashMap

/**
 * Fan-out by endpoint. Each channel's frames are passed to `writeFrame` together with
 * its endpoint id, so per-channel code only sees clean frame bytes.
 */
class ReliableLayer(
    private val writeFrame: (endpointId: String, frame: ByteArray) -> Unit,
) {
    private val channels = ConcurrentHashMap<String, ReliableChannel>()

    fun channel(endpointId: String): ReliableChannel = channels.getOrPut(endpointId) {
        ReliableChannel(endpointId) { frame -> writeFrame(endpointId, frame) }
    }

    fun onFrame(endpointId: String, frame: ByteArray) {
        // A frame for an endpoint that has no channel is discarded and does not create one.
        channels[endpointId]?.onFrame(frame)
    }

    fun tick() {
        for (ch in channels.values) ch.tick()
    }

    fun drop(endpointId: String) {
        channels.remove(endpointId)
    }
}
