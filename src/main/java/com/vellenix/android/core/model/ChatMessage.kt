/*
 * A chat message in a conversation, with its sender, direction, transport and delivery status.
 */
package com.vellenix.android.core.model

data class ChatMessage(
    val id: Long = 0,
    val conversationId: String,
    val senderId: String,
    val body: String,
    val timestamp: Long,
    val direction: Direction,
    val transport: Transport,
    val status: MessageStatus,
    val attachment: String? = null,
)
