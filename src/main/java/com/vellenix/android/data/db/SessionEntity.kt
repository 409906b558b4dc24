package com.vellenix.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 会话状态快照（序列化 JSON）。 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey val peerId: String,
    val stateJson: String,
    val updatedAt: Long,
)
