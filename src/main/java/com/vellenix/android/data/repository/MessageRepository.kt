/*
 * Wraps a MessageDao and converts between MessageEntity rows and ChatMessage domain objects; the
 * flow queries re-map every emission, while pending returns a one-shot list. Status changes are
 * stored by enum name, and deletes pass straight through to the DAO.
 */
package com.vellenix.android.data.repository

import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.data.db.MessageDao
import com.vellenix.android.data.db.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MessageRepository(private val dao: MessageDao) {
    /** 全てのメッセージ */
    fun all(): Flow<List<ChatMessage>> = dao.all().map { it.map(MessageEntity::toDomain) }

    fun forConversation(conversationId: String): Flow<List<ChatMessage>> =
        dao.forConversation(conversationId).map { it.map(MessageEntity::toDomain) }

    /** 配送待ちメッセージを取得 */
    suspend fun pending(): List<ChatMessage> =
        dao.pending().map(MessageEntity::toDomain)

    /** メッセージを保存し、自動採番された id を返す */
    suspend fun save(message: ChatMessage): Long = dao.insert(message.toEntity())

    /** 同じ msgId のメッセージが既にあるか */
    suspend fun existsByMsgId(msgId: String): Boolean {
        if (msgId.isEmpty()) return false // 空の msgId は常に false
        return dao.findByMsgId(msgId) != null
    }

    /**
     * Persists status.name, so the column holds the constant's name string, not its ordinal.
     */
    suspend fun updateStatus(id: Long, status: MessageStatus) = dao.updateStatus(id, status.name)

    /** 期限切れメッセージを削除 */
    suspend fun deleteExpired(now: Long = System.currentTimeMillis()) = dao.deleteExpired(now)

    /**
     * Deletes by the numeric row id that save returns, not by msgId.
     */
    suspend fun delete(id: Long) = dao.deleteById(id)

    suspend fun deleteConversation(conversationId: String) = dao.deleteConversation(conversationId)
}
