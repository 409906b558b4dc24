/*
 * Holds a peer's id, display name and public key bytes.
 */
package com.vellenix.android.mesh

data class FriendRequest(
    val peerId: String,
    val displayName: String,
    val publicKey: ByteArray,
)
