package com.vellenix.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Contacts: known peers together with their public keys.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val id: String,            // peer id
    val displayName: String,
    val publicKeyB64: String,
    val transport: String,
    val lastSeen: Long,
    /** "Friend" flag: false = known but not a friend yet */
    val isFriend: Boolean = false,
)
