/*
 * Room row for one message in the messages table.
 */
package com.vellenix.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** 端到端消息 ID（可空）。 */
    val msgId: String? = null,
    val conversationId: String,
    val senderId: String,
    val body: String,
    val timestamp: Long,
    val direction: String,
    val transport: String,
    val status: String,
    val attachment: String? = null,
    val expireAt: Long = 0,
)
