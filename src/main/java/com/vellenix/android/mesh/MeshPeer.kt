package com.vellenix.android.mesh

/** A discoverable peer on the mesh network. */
data class MeshPeer(
    val peerId: String,
    val displayName: String,
    val publicKey: ByteArray,
    val capabilities: PeerCapabilities = PeerCapabilities.EMPTY
)
