package com.vellenix.android.mesh

/** Info about a peer that acts as an internet gateway. */
data class MeshGateway(
    val peerId: String,
    val displayName: String,
    val publicKey: ByteArray,
)
