/*
 * Reads the identity row with id 1, or null if it is absent; upsert replaces any row that has the
 * entity's id.
 */
package com.vellenix.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface IdentityDao {
    @Query("SELECT * FROM identity WHERE id = 1")
    suspend fun get(): IdentityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: IdentityEntity)
}
