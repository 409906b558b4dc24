/*
 * Room database holding the identity, contact and message tables and supplying one DAO for each;
 * schema version 1 is not exported.
 */
package com.vellenix.android.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [IdentityEntity::class, ContactEntity::class, MessageEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun identityDao(): IdentityDao
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
}
