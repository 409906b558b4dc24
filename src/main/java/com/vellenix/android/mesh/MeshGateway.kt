package com.vellenix.android.mesh

/** Info about a peer that acts as an internet gateway. */
data class MeshGateway(
    val peerId: String,
    val displayName: String,
    val publicKey: ByteArray,
    /** Uplink kind the gateway announced ("wifi", "cellular", "none" …). */
    val uplink: String = "none",
    val battery: Int = 100,
    val charging: Boolean = false,
    /** Mesh hops between us and the gateway (0 = direct neighbour). */
    val hops: Int = 0,
    /** When the announcement was received. */
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** Preference score: a gateway with an uplink, more battery (or charging) and fewer hops ranks higher. */
    fun weight(): Int =
        (if (uplink == "none") 0 else 100) + (if (charging) 100 else battery) - hops * 20
}
