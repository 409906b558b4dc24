package com.vellenix.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local device identity. Single row (id = 1).
 */
@Entity(tableName = "identity")
data class IdentityEntity(
    @PrimaryKey val id: Int = 1,
    val privateKeyB64: String,        // stored in the database
    val publicKeyB64: String,
    val displayName: String,
)
