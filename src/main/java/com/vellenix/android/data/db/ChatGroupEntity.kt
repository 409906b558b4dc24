package com.vellenix.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A chat group; memberIds holds the member node ids joined by commas.
 */
@Entity(tableName = "chat_groups")
data class ChatGroupEntity(
    @PrimaryKey val groupId: String,
    val name: String,
    val memberIds: String,
)
