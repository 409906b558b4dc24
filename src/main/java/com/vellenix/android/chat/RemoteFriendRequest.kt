/*
 * Pairs the requesting node's id with its display name.
 */
package com.vellenix.android.chat

data class RemoteFriendRequest(val fromId: String, val fromName: String)
