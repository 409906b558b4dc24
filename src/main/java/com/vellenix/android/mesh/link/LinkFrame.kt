/*
 * Holds one mesh frame whose byte layout LinkFrameCodec writes and reads, with bit-flag accessors
 * and content-based equality. type, flags and ttl are Ints here but travel as single bytes, so
 * only 0 to 255 come back unchanged after encode and decode. seq keeps its full 32 bits.
 */
package com.vellenix.android.mesh.link

/**
 * Унифицированный бинарный фрейм.
 *
 * Layout (big-endian):
 * ```
 * ┌──────────┬─────────┬──────┬──────┬──────┬──────────────────┬────────┬─────────────────┬────────┬────────────────┬────────────┐
 * │ magic(4) │ ver(1)  │ type │ flgs │ ttl  │ seq(4)           │ srcLen │ srcUid          │ dstLen │ dstUid         │ payloadLen │
 * │0x4D455348│         │(1)   │(1)   │(1)   │                  │ (1)    │ (srcLen bytes)  │ (1)    │ (dstLen bytes) │ (4)        │
 * ├──────────┴─────────┴──────┴──────┴──────┴──────────────────┴────────┴─────────────────┴────────┴────────────────┴────────────┤
 * │ payload (payloadLen bytes)                                                                                                     │
 * ├─────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────┤
 * │ crc32(4)                                                                                                                       │
 * └─────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────┘
 * magic = 0x4D455348 ('MESH')
 * ```
 */
data class LinkFrame(
    val type: Int,
    val flags: Int,
    val ttl: Int,
    val seq: Int,
    val src: String,
    val dst: String,
    val payload: ByteArray,
) {
    /** Конвертация byte code → строка (`friendreq`, `filechunk`, `msg`, …). */
    fun jsonType(): String = FrameType.toJsonType(type)

    /**
     * Each flag is one bit of flags, tested on its own. For example, flags 0x05 reads as reliable
     * and last but not fragment.
     */
    val isReliable: Boolean get() = (flags and FLAG_RELIABLE) != 0
    val isFragment: Boolean get() = (flags and FLAG_FRAGMENT) != 0
    val isLast: Boolean get() = (flags and FLAG_LAST) != 0

    // payload сравнивается по содержимому, а не по ссылке
    override fun equals(other: Any?): Boolean =
        other is LinkFrame && type == other.type && flags == other.flags && ttl == other.ttl && seq == other.seq &&
            src == other.src && dst == other.dst && payload.contentEquals(other.payload)

    /**
     * Mixes the same seven fields that equals compares and uses the payload's content hash, so
     * equal frames with separate arrays hash alike.
     */
    override fun hashCode(): Int =
        (((((type * 31 + flags) * 31 + ttl) * 31 + seq) * 31 + src.hashCode()) * 31 + dst.hashCode()) * 31 +
            payload.contentHashCode()

    /**
     * encode writes MAGIC and VERSION, and decode checks them. A mismatch in either makes decode
     * return null.
     */
    companion object {
        const val MAGIC: Int = 0x4D455348 // 'MESH'
        const val VERSION: Int = 1
        // Hop budget that LinkReliableBroadcast puts on its frames when no other ttl is given.
        const val DEFAULT_TTL: Int = 8

        // Флаги
        const val FLAG_RELIABLE: Int = 0x01
        const val FLAG_FRAGMENT: Int = 0x02
        const val FLAG_LAST: Int = 0x04
    }
}
