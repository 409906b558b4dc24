package com.vellenix.android.mesh

import com.vellenix.android.core.model.Transport

/** A discoverable peer on the mesh network. */
data class MeshPeer(
    val peerId: String,
    val displayName: String,
    val publicKey: ByteArray,
    val capabilities: PeerCapabilities = PeerCapabilities.EMPTY,
    val transport: Transport = Transport.MESH,
    val rssiDbm: Int = 0,
) {
    /** A peer is verified once it has shown its public key. */
    val isVerified: Boolean get() = publicKey.isNotEmpty()
}
