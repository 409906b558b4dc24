/*
 * A chat message in a conversation, with its sender, direction, transport and delivery status.
 */
package com.vellenix.android.core.model

data class ChatMessage(
    val id: Long = 0,
    /** End-to-end message id, null for local-only messages. */
    val msgId: String? = null,
    val conversationId: String,
    val senderId: String,
    val body: String,
    val timestamp: Long,
    val direction: Direction,
    val transport: Transport,
    val status: MessageStatus,
    val attachment: String? = null,
    /** Epoch millis after which the message is removed; 0 keeps it. */
    val expireAt: Long = 0,
)
