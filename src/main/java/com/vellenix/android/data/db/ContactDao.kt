/*
 * Room access to the contacts table: a name-sorted observable list, lookup by peer id, whole-row
 * replacement on the same id, a friend-flag toggle and deletion.
 */
package com.vellenix.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY displayName")
    fun all(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE isFriend = 1 ORDER BY displayName")
    fun friends(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun get(id: String): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ContactEntity)

    /**
     * Changes only isFriend, and an unknown id updates no rows.
     */
    @Query("UPDATE contacts SET isFriend = :isFriend WHERE id = :id")
    suspend fun setFriend(id: String, isFriend: Boolean)

    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun delete(id: String)
}
