/*
 * Written by hand in the form room-compiler generates, since the annotation processor cannot run in this build.
 */
package com.vellenix.android.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class AppDatabase_Impl : AppDatabase() {
    @Volatile
    private var _identityDao: IdentityDao? = null

    @Volatile
    private var _contactDao: ContactDao? = null

    @Volatile
    private var _messageDao: MessageDao? = null

    @Volatile
    private var _sessionDao: SessionDao? = null

    @Volatile
    private var _chatGroupDao: ChatGroupDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(7) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `identity` (`id` INTEGER NOT NULL, `privateKeyB64` TEXT NOT NULL, `publicKeyB64` TEXT NOT NULL, `displayName` TEXT NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `publicKeyB64` TEXT NOT NULL, `transport` TEXT NOT NULL, `lastSeen` INTEGER NOT NULL, `isFriend` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `msgId` TEXT, `conversationId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `body` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `direction` TEXT NOT NULL, `transport` TEXT NOT NULL, `status` TEXT NOT NULL, `attachment` TEXT, `expireAt` INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`peerId` TEXT NOT NULL, `stateJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`peerId`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `chat_groups` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `memberIds` TEXT NOT NULL, PRIMARY KEY(`groupId`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `identity`")
                db.execSQL("DROP TABLE IF EXISTS `contacts`")
                db.execSQL("DROP TABLE IF EXISTS `messages`")
                db.execSQL("DROP TABLE IF EXISTS `sessions`")
                db.execSQL("DROP TABLE IF EXISTS `chat_groups`")
                val _callbacks = mCallbacks
                if (_callbacks != null) {
                    for (_callback in _callbacks) {
                        _callback.onDestructiveMigration(db)
                    }
                }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                val _callbacks = mCallbacks
                if (_callbacks != null) {
                    for (_callback in _callbacks) {
                        _callback.onCreate(db)
                    }
                }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                internalInitInvalidationTracker(db)
                val _callbacks = mCallbacks
                if (_callbacks != null) {
                    for (_callback in _callbacks) {
                        _callback.onOpen(db)
                    }
                }
            }

            override fun onPreMigrate(db: SupportSQLiteDatabase) {
                dropFtsSyncTriggers(db)
            }

            override fun onPostMigrate(db: SupportSQLiteDatabase) {
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                val _columnsIdentity = HashMap<String, TableInfo.Column>(4)
                _columnsIdentity["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsIdentity["privateKeyB64"] = TableInfo.Column("privateKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsIdentity["publicKeyB64"] = TableInfo.Column("publicKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsIdentity["displayName"] = TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _result = check(db, TableInfo("identity", _columnsIdentity, HashSet(0), HashSet(0)))
                if (!_result.isValid) return _result

                val _columnsContacts = HashMap<String, TableInfo.Column>(6)
                _columnsContacts["id"] = TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsContacts["displayName"] = TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsContacts["publicKeyB64"] = TableInfo.Column("publicKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsContacts["transport"] = TableInfo.Column("transport", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsContacts["lastSeen"] = TableInfo.Column("lastSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsContacts["isFriend"] = TableInfo.Column("isFriend", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _result1 = check(db, TableInfo("contacts", _columnsContacts, HashSet(0), HashSet(0)))
                if (!_result1.isValid) return _result1

                val _columnsMessages = HashMap<String, TableInfo.Column>(11)
                _columnsMessages["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["msgId"] = TableInfo.Column("msgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["conversationId"] = TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["senderId"] = TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["body"] = TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["timestamp"] = TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["direction"] = TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["transport"] = TableInfo.Column("transport", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["status"] = TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["attachment"] = TableInfo.Column("attachment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsMessages["expireAt"] = TableInfo.Column("expireAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _result2 = check(db, TableInfo("messages", _columnsMessages, HashSet(0), HashSet(0)))
                if (!_result2.isValid) return _result2

                val _columnsSessions = HashMap<String, TableInfo.Column>(3)
                _columnsSessions["peerId"] = TableInfo.Column("peerId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSessions["stateJson"] = TableInfo.Column("stateJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSessions["updatedAt"] = TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _result3 = check(db, TableInfo("sessions", _columnsSessions, HashSet(0), HashSet(0)))
                if (!_result3.isValid) return _result3

                val _columnsChatGroups = HashMap<String, TableInfo.Column>(3)
                _columnsChatGroups["groupId"] = TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsChatGroups["name"] = TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsChatGroups["memberIds"] = TableInfo.Column("memberIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                return check(db, TableInfo("chat_groups", _columnsChatGroups, HashSet(0), HashSet(0)))
            }

            private fun check(db: SupportSQLiteDatabase, expected: TableInfo): RoomOpenHelper.ValidationResult {
                val existing = TableInfo.read(db, expected.name)
                if (expected != existing) {
                    return RoomOpenHelper.ValidationResult(false, expected.name + "(" + AppDatabase::class.java.name + ").\n Expected:\n" + expected + "\n Found:\n" + existing)
                }
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }, IDENTITY_HASH, LEGACY_HASH)
        val _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(_openCallback)
            .build()
        return config.sqliteOpenHelperFactory.create(_sqliteConfig)
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap = HashMap<String, String>(0)
        val _viewTables = HashMap<String, Set<String>>(0)
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "identity", "contacts", "messages", "sessions", "chat_groups")
    }

    override fun clearAllTables() {
        super.assertNotMainThread()
        val _db = super.openHelper.writableDatabase
        try {
            super.beginTransaction()
            _db.execSQL("DELETE FROM `identity`")
            _db.execSQL("DELETE FROM `contacts`")
            _db.execSQL("DELETE FROM `messages`")
            _db.execSQL("DELETE FROM `sessions`")
            _db.execSQL("DELETE FROM `chat_groups`")
            super.setTransactionSuccessful()
        } finally {
            super.endTransaction()
            _db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM")
            }
        }
    }

    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
        val _typeConvertersMap = HashMap<Class<*>, List<Class<*>>>()
        _typeConvertersMap[IdentityDao::class.java] = IdentityDao_Impl.getRequiredConverters()
        _typeConvertersMap[ContactDao::class.java] = ContactDao_Impl.getRequiredConverters()
        _typeConvertersMap[MessageDao::class.java] = MessageDao_Impl.getRequiredConverters()
        _typeConvertersMap[SessionDao::class.java] = SessionDao_Impl.getRequiredConverters()
        _typeConvertersMap[ChatGroupDao::class.java] = ChatGroupDao_Impl.getRequiredConverters()
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
        return HashSet()
    }

    override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        return ArrayList()
    }

    override fun identityDao(): IdentityDao {
        _identityDao?.let { return it }
        synchronized(this) {
            if (_identityDao == null) {
                _identityDao = IdentityDao_Impl(this)
            }
            return _identityDao!!
        }
    }

    override fun contactDao(): ContactDao {
        _contactDao?.let { return it }
        synchronized(this) {
            if (_contactDao == null) {
                _contactDao = ContactDao_Impl(this)
            }
            return _contactDao!!
        }
    }

    override fun messageDao(): MessageDao {
        _messageDao?.let { return it }
        synchronized(this) {
            if (_messageDao == null) {
                _messageDao = MessageDao_Impl(this)
            }
            return _messageDao!!
        }
    }

    override fun sessionDao(): SessionDao {
        _sessionDao?.let { return it }
        synchronized(this) {
            if (_sessionDao == null) {
                _sessionDao = SessionDao_Impl(this)
            }
            return _sessionDao!!
        }
    }

    override fun chatGroupDao(): ChatGroupDao {
        _chatGroupDao?.let { return it }
        synchronized(this) {
            if (_chatGroupDao == null) {
                _chatGroupDao = ChatGroupDao_Impl(this)
            }
            return _chatGroupDao!!
        }
    }

    private companion object {
        // Stable identity of the version 7 schema, written to room_master_table and checked on open.
        const val IDENTITY_HASH = "5c1e0a7b9f3d4e62a8b17c90d2f4e3a1"
        const val LEGACY_HASH = "5c1e0a7b9f3d4e62a8b17c90d2f4e3a1"
    }
}
