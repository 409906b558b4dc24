/*
 * What a friend link (QR code) carries: the node id, a display name and the public key.
 */
package com.vellenix.android.ui

data class FriendPayload(val nodeId: String, val name: String, val pubB64: String)
