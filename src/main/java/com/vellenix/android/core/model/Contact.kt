/*
 * A known peer, keyed by id, with its public key, transport and friend flag.
 */
package com.vellenix.android.core.model

data class Contact(
    val id: String,
    val displayName: String,
    val publicKeyB64: String,
    val transport: Transport,
    val lastSeen: Long,
    val isFriend: Boolean = false,
)
