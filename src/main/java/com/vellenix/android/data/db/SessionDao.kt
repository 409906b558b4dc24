/*
 * Room queries that read, write and delete session snapshots keyed by peerId; a second write for
 * the same peer replaces the stored row.
 */
package com.vellenix.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SessionDao {
    @Query("SELECT * FROM sessions") suspend fun all(): List<SessionEntity>
    /**
     * Returns null when no session exists for that peer.
     */
    @Query("SELECT * FROM sessions WHERE peerId = :peerId") suspend fun get(peerId: String): SessionEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entity: SessionEntity)
    @Query("DELETE FROM sessions WHERE peerId = :peerId") suspend fun delete(peerId: String)
}
