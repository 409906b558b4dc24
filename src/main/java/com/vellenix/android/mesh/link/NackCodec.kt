/*
 * Packs missing sequence numbers as a big-endian count plus one Int each, and unpacks them,
 * yielding an empty array on malformed input.
 */
package com.vellenix.android.mesh.link

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 控制帧 NACK payload 编解码：[count][missing1][missing2]…（大端 Int）。 */
object NackCodec {
    fun encode(missing: IntArray): ByteArray {
        val buffer = ByteBuffer.allocate(4 + missing.size * 4).order(ByteOrder.BIG_ENDIAN)
        buffer.putInt(missing.size)
        for (sequence in missing) buffer.putInt(sequence)
        return buffer.array()
    }

    fun decode(bytes: ByteArray): IntArray {
        if (bytes.size < 4 || (bytes.size - 4) % 4 != 0) return IntArray(0)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val count = buffer.int
        // A count of 5 in a 12-byte payload (room for 2) is rejected, while extra ints beyond the
        // count are ignored.
        if (count < 0 || count > (bytes.size - 4) / 4) return IntArray(0)
        return IntArray(count) { buffer.int }
    }
}
