/*
 * Converts group rows from ChatGroupDao into ChatGroup models and back, so callers of this class
 * deal only in ChatGroup.
 */
package com.vellenix.android.data.repository

import com.vellenix.android.core.model.ChatGroup
import com.vellenix.android.data.db.ChatGroupDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ChatGroupRepository(private val dao: ChatGroupDao) {
    /**
     * Each list the DAO flow emits is converted element by element.
     */
    fun all(): Flow<List<ChatGroup>> = dao.all().map { list -> list.map { it.toDomain() } }

    /**
     * A missing id yields null without converting anything.
     */
    suspend fun get(id: String): ChatGroup? = dao.get(id)?.toDomain()

    suspend fun upsert(group: ChatGroup) {
        dao.upsert(group.toEntity())
    }
}
