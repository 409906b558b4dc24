/*
 * Pairs a node id with its public key string and display name.
 */
package com.vellenix.android.chat

data class RemoteFriend(val nodeId: String, val pub: String, val name: String)
