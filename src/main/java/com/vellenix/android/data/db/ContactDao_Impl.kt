/*
 * Written by hand in the form room-compiler generates, since the annotation processor cannot run in this build.
 */
package com.vellenix.android.data.db

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.room.util.createCancellationSignal
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.ArrayList
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/**
 * Implements ContactDao over the `contacts` table of the given RoomDatabase. Writes go through one
 * insertion adapter and two shared statements, each inside a transaction. get runs once on a
 * cursor, while all and friends become Flows that query again whenever the contacts table changes.
 * Every read maps rows through readRows, so a new column needs matching changes in the INSERT
 * column list, bind and readRows.
 */
class ContactDao_Impl(private val __db: RoomDatabase) : ContactDao {
    /**
     * The adapter compiles its INSERT once and rebinds it for each entity. OR REPLACE means that
     * upserting a contact that conflicts with an existing row overwrites the whole row instead of
     * failing.
     */
    private val __insertionAdapterOfContactEntity: EntityInsertionAdapter<ContactEntity> =
        object : EntityInsertionAdapter<ContactEntity>(__db) {
            override fun createQuery(): String {
                return "INSERT OR REPLACE INTO `contacts` (`id`,`displayName`,`publicKeyB64`,`transport`,`lastSeen`,`isFriend`) VALUES (?,?,?,?,?,?)"
            }

            // Placeholder indexes 1 to 6 follow the column list in createQuery, so reordering one
            // requires reordering the other.
            override fun bind(statement: SupportSQLiteStatement, entity: ContactEntity) {
                statement.bindString(1, entity.id)
                statement.bindString(2, entity.displayName)
                statement.bindString(3, entity.publicKeyB64)
                statement.bindString(4, entity.transport)
                statement.bindLong(5, entity.lastSeen)
                // isFriend is stored as 1 or 0. friends() filters on isFriend = 1, which matches
                // exactly the true value written here.
                val _tmp = if (entity.isFriend) 1 else 0
                statement.bindLong(6, _tmp.toLong())
            }
        }

    /**
     * SharedSQLiteStatement keeps one compiled statement for reuse. Every acquire must be followed
     * by release, which each caller does in an outer finally.
     */
    private val __preparedStmtOfSetFriend: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String {
            return "UPDATE contacts SET isFriend = ? WHERE id = ?"
        }
    }

    private val __preparedStmtOfDelete: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String {
            return "DELETE FROM contacts WHERE id = ?"
        }
    }

    override suspend fun upsert(entity: ContactEntity) {
        // Passing true runs the callable in Room's transaction context. The explicit begin/end
        // pair commits only if setTransactionSuccessful was reached, so an exception from insert
        // rolls the write back.
        CoroutinesRoom.execute(__db, true, Callable {
            __db.beginTransaction()
            try {
                __insertionAdapterOfContactEntity.insert(entity)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun setFriend(id: String, isFriend: Boolean) {
        CoroutinesRoom.execute(__db, true, Callable {
            val _stmt = __preparedStmtOfSetFriend.acquire()
            // Values are bound before the transaction opens, in placeholder order: first isFriend
            // as 1 or 0, then id. An id that matches no row updates nothing and raises no error.
            var _argIndex = 1
            val _tmp = if (isFriend) 1 else 0
            _stmt.bindLong(_argIndex, _tmp.toLong())
            _argIndex = 2
            _stmt.bindString(_argIndex, id)
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                // Released in the outer finally, so the shared statement goes back even when
                // beginTransaction or the update throws.
                __preparedStmtOfSetFriend.release(_stmt)
            }
        })
    }

    override suspend fun delete(id: String) {
        CoroutinesRoom.execute(__db, true, Callable {
            val _stmt = __preparedStmtOfDelete.acquire()
            val _argIndex = 1
            // Deleting an id that is not stored removes zero rows, and this is not reported to the
            // caller.
            _stmt.bindString(_argIndex, id)
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                __preparedStmtOfDelete.release(_stmt)
            }
        })
    }

    override fun all(): Flow<List<ContactEntity>> {
        val _sql = "SELECT * FROM contacts ORDER BY displayName"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        // createFlow runs the callable when the Flow is collected and again each time Room reports
        // the contacts table invalidated. Each emission is the full list sorted by displayName.
        // The false argument means the query runs outside a transaction.
        return CoroutinesRoom.createFlow(__db, false, arrayOf("contacts"), listCallable(_statement))
    }

    override fun friends(): Flow<List<ContactEntity>> {
        val _sql = "SELECT * FROM contacts WHERE isFriend = 1 ORDER BY displayName"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        // Same mechanism as all(), limited to friends. It still re-runs on any change to contacts,
        // including changes to rows that are not friends.
        return CoroutinesRoom.createFlow(__db, false, arrayOf("contacts"), listCallable(_statement))
    }

    override suspend fun get(id: String): ContactEntity? {
        val _sql = "SELECT * FROM contacts WHERE id = ?"
        val _statement = RoomSQLiteQuery.acquire(_sql, 1)
        val _argIndex = 1
        _statement.bindString(_argIndex, id)
        val _cancellationSignal = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<ContactEntity?> {
            val _cursor = query(__db, _statement, false, null)
            try {
                // Keeps only the first mapped row, or null when no row has this id. Because this
                // pooled query is used once, it is released together with the cursor in finally.
                readRows(_cursor).firstOrNull()
            } finally {
                _cursor.close()
                _statement.release()
            }
        })
    }

    /** Query callable for a Flow: the statement stays bound for every re-run and is released with it. */
    private fun listCallable(_statement: RoomSQLiteQuery): Callable<List<ContactEntity>> =
        object : Callable<List<ContactEntity>> {
            override fun call(): List<ContactEntity> {
                // Only the cursor is closed on each run. The bound statement must stay alive so
                // the next invalidation can execute it again.
                val _cursor = query(__db, _statement, false, null)
                try {
                    return readRows(_cursor)
                } finally {
                    _cursor.close()
                }
            }

            // The pooled statement is returned only when the callable itself is garbage-collected,
            // because the Flow may call call() any number of times while it lives.
            protected fun finalize() {
                _statement.release()
            }
        }

    /**
     * Column indexes are looked up by name once per cursor, so results do not depend on the column
     * order of SELECT *. getColumnIndexOrThrow throws if a column is absent, and an empty cursor
     * yields an empty list.
     */
    private fun readRows(_cursor: Cursor): List<ContactEntity> {
        val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfDisplayName = getColumnIndexOrThrow(_cursor, "displayName")
        val _cursorIndexOfPublicKeyB64 = getColumnIndexOrThrow(_cursor, "publicKeyB64")
        val _cursorIndexOfTransport = getColumnIndexOrThrow(_cursor, "transport")
        val _cursorIndexOfLastSeen = getColumnIndexOrThrow(_cursor, "lastSeen")
        val _cursorIndexOfIsFriend = getColumnIndexOrThrow(_cursor, "isFriend")
        // Presized to the row count so the list does not grow while rows are added.
        val _result = ArrayList<ContactEntity>(_cursor.count)
        while (_cursor.moveToNext()) {
            val _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
            val _tmpPublicKeyB64 = _cursor.getString(_cursorIndexOfPublicKeyB64)
            val _tmpTransport = _cursor.getString(_cursorIndexOfTransport)
            val _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen)
            val _tmp = _cursor.getInt(_cursorIndexOfIsFriend)
            // Any nonzero stored value reads back as true, not only the 1 that bind writes.
            val _tmpIsFriend = _tmp != 0
            _result.add(ContactEntity(_tmpId, _tmpDisplayName, _tmpPublicKeyB64, _tmpTransport, _tmpLastSeen, _tmpIsFriend))
        }
        return _result
    }

    companion object {
        /**
         * Reports no type converters, since every field maps directly to a String, Long or Boolean
         * column.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
