/*
 * Room database holding the identity, contact, message, session and group tables and supplying
 * one DAO for each; the schema is not exported. Databases from version 3 on migrate step by step.
 */
package com.vellenix.android.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [IdentityEntity::class, ContactEntity::class, MessageEntity::class, SessionEntity::class, ChatGroupEntity::class],
    version = 7,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun identityDao(): IdentityDao
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun sessionDao(): SessionDao
    abstract fun chatGroupDao(): ChatGroupDao

    companion object {
        /** Version 4 keeps ratchet sessions. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`peerId` TEXT NOT NULL, `stateJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`peerId`))")
            }
        }

        /** Version 5 adds the friend flag; known contacts start as not friends. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `contacts` ADD COLUMN `isFriend` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Version 6 adds the end-to-end message id, attachments and expiry to messages. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `messages` ADD COLUMN `msgId` TEXT")
                db.execSQL("ALTER TABLE `messages` ADD COLUMN `attachment` TEXT")
                db.execSQL("ALTER TABLE `messages` ADD COLUMN `expireAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Version 7 stores chat groups. */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `chat_groups` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `memberIds` TEXT NOT NULL, PRIMARY KEY(`groupId`))")
            }
        }
    }
}
