/*
 * Room queries over messages: observable per-conversation and global lists, inserts, status
 * updates and a one-shot fetch of pending sends.
 */
package com.vellenix.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestamp")
    fun forConversation(conversationId: String): Flow<List<MessageEntity>>

    /**
     * An id of 0 gets a generated key, while an existing id replaces that row; the row id is
     * returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: MessageEntity): Long

    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    /**
     * Matches the stored status PENDING (MessageStatus.PENDING.name), oldest first.
     */
    @Query("SELECT * FROM messages WHERE status = 'PENDING' ORDER BY timestamp")
    suspend fun pending(): List<MessageEntity>

    /** Global timeline: all messages across every conversation, newest first. */
    @Query("SELECT * FROM messages ORDER BY timestamp DESC")
    fun all(): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE msgId = :msgId LIMIT 1")
    suspend fun findByMsgId(msgId: String): MessageEntity?

    /** Rows with expireAt 0 never expire. */
    @Query("DELETE FROM messages WHERE expireAt > 0 AND expireAt <= :now")
    suspend fun deleteExpired(now: Long): Int

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun deleteConversation(conversationId: String)
}
