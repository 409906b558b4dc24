/*
 * Written by hand in the form room-compiler generates, since the annotation processor cannot run in this build.
 */
package com.vellenix.android.data.db

import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.room.util.createCancellationSignal
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

/**
 * Reads and writes the identity table holding the key pair and display name. upsert stores a row
 * under the entity's id, and get reads back only the row whose id is 1.
 */
class IdentityDao_Impl(private val __db: RoomDatabase) : IdentityDao {
    /**
     * OR REPLACE lets a later upsert with the same id overwrite the stored keys and name instead
     * of failing on the conflict.
     */
    private val __insertionAdapterOfIdentityEntity: EntityInsertionAdapter<IdentityEntity> =
        object : EntityInsertionAdapter<IdentityEntity>(__db) {
            override fun createQuery(): String {
                return "INSERT OR REPLACE INTO `identity` (`id`,`privateKeyB64`,`publicKeyB64`,`displayName`) VALUES (?,?,?,?)"
            }

            override fun bind(statement: SupportSQLiteStatement, entity: IdentityEntity) {
                // The Int id is bound through bindLong, SQLite's integer binding, and read back
                // with getInt in get().
                statement.bindLong(1, entity.id.toLong())
                statement.bindString(2, entity.privateKeyB64)
                statement.bindString(3, entity.publicKeyB64)
                statement.bindString(4, entity.displayName)
            }
        }

    override suspend fun upsert(entity: IdentityEntity) {
        CoroutinesRoom.execute(__db, true, Callable {
            __db.beginTransaction()
            try {
                // The insert runs inside an explicit transaction that commits only if
                // setTransactionSuccessful is reached. Otherwise endTransaction rolls the write
                // back.
                __insertionAdapterOfIdentityEntity.insert(entity)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun get(): IdentityEntity? {
        // The id is fixed in the SQL, so a row upserted with any other id is stored but never
        // returned here.
        val _sql = "SELECT * FROM identity WHERE id = 1"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        val _cancellationSignal = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<IdentityEntity?> {
            val _cursor = query(__db, _statement, false, null)
            try {
                val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
                val _cursorIndexOfPrivateKeyB64 = getColumnIndexOrThrow(_cursor, "privateKeyB64")
                val _cursorIndexOfPublicKeyB64 = getColumnIndexOrThrow(_cursor, "publicKeyB64")
                val _cursorIndexOfDisplayName = getColumnIndexOrThrow(_cursor, "displayName")
                val _result: IdentityEntity?
                if (_cursor.moveToFirst()) {
                    val _tmpId = _cursor.getInt(_cursorIndexOfId)
                    val _tmpPrivateKeyB64 = _cursor.getString(_cursorIndexOfPrivateKeyB64)
                    val _tmpPublicKeyB64 = _cursor.getString(_cursorIndexOfPublicKeyB64)
                    val _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
                    _result = IdentityEntity(_tmpId, _tmpPrivateKeyB64, _tmpPublicKeyB64, _tmpDisplayName)
                } else {
                    _result = null
                }
                _result
            } finally {
                // The pooled query is used once, so it is released together with the cursor.
                _cursor.close()
                _statement.release()
            }
        })
    }

    companion object {
        /**
         * No type converters are needed, because every field is a plain Int or String.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
