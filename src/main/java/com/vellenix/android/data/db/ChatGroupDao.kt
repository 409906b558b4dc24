/*
 * Room access to the chat_groups table: a name-sorted observable list, lookup by group id and
 * whole-row replacement on the same id.
 */
package com.vellenix.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatGroupDao {
    @Query("SELECT * FROM chat_groups ORDER BY name")
    fun all(): Flow<List<ChatGroupEntity>>

    @Query("SELECT * FROM chat_groups WHERE groupId = :groupId")
    suspend fun get(groupId: String): ChatGroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ChatGroupEntity)
}
