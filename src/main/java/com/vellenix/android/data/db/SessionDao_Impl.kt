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

/**
 * Implements SessionDao over the sessions table, with rows identified by peerId. upsert and delete
 * change one peer's row inside a transaction. all and get read once through readRows and return
 * plain values rather than Flows.
 */
class SessionDao_Impl(private val __db: RoomDatabase) : SessionDao {
    /**
     * OR REPLACE overwrites a conflicting row instead of failing, so an upsert can store a peer's
     * newer state over its older one.
     */
    private val __insertionAdapterOfSessionEntity: EntityInsertionAdapter<SessionEntity> =
        object : EntityInsertionAdapter<SessionEntity>(__db) {
            override fun createQuery(): String {
                return "INSERT OR REPLACE INTO `sessions` (`peerId`,`stateJson`,`updatedAt`) VALUES (?,?,?)"
            }

            override fun bind(statement: SupportSQLiteStatement, entity: SessionEntity) {
                statement.bindString(1, entity.peerId)
                // stateJson is stored as an opaque string; nothing in this class parses it.
                statement.bindString(2, entity.stateJson)
                statement.bindLong(3, entity.updatedAt)
            }
        }

    private val __preparedStmtOfDelete: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String {
            return "DELETE FROM sessions WHERE peerId = ?"
        }
    }

    override suspend fun upsert(entity: SessionEntity) {
        CoroutinesRoom.execute(__db, true, Callable {
            // The write commits only if setTransactionSuccessful is reached. An exception from
            // insert makes endTransaction roll it back.
            __db.beginTransaction()
            try {
                __insertionAdapterOfSessionEntity.insert(entity)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun delete(peerId: String) {
        CoroutinesRoom.execute(__db, true, Callable {
            // The shared statement is acquired per call and released in the outer finally.
            // Deleting a peerId with no session removes nothing and is not reported.
            val _stmt = __preparedStmtOfDelete.acquire()
            val _argIndex = 1
            _stmt.bindString(_argIndex, peerId)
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

    override suspend fun all(): List<SessionEntity> {
        // With no WHERE or ORDER BY, all sessions come back in whatever order SQLite returns them.
        // An empty table gives an empty list.
        val _sql = "SELECT * FROM sessions"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        val _cancellationSignal = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<SessionEntity>> {
            val _cursor = query(__db, _statement, false, null)
            try {
                readRows(_cursor)
            } finally {
                _cursor.close()
                // Both the cursor and the pooled query are used once, so both are released here.
                _statement.release()
            }
        })
    }

    override suspend fun get(peerId: String): SessionEntity? {
        val _sql = "SELECT * FROM sessions WHERE peerId = ?"
        val _statement = RoomSQLiteQuery.acquire(_sql, 1)
        val _argIndex = 1
        _statement.bindString(_argIndex, peerId)
        val _cancellationSignal = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<SessionEntity?> {
            val _cursor = query(__db, _statement, false, null)
            try {
                // Returns the first mapped row, or null when this peer has no stored session.
                readRows(_cursor).firstOrNull()
            } finally {
                _cursor.close()
                _statement.release()
            }
        })
    }

    private fun readRows(_cursor: Cursor): List<SessionEntity> {
        // Column indexes are looked up by name once per cursor, so SELECT * column order does not
        // matter. A missing column throws.
        val _cursorIndexOfPeerId = getColumnIndexOrThrow(_cursor, "peerId")
        val _cursorIndexOfStateJson = getColumnIndexOrThrow(_cursor, "stateJson")
        val _cursorIndexOfUpdatedAt = getColumnIndexOrThrow(_cursor, "updatedAt")
        val _result = ArrayList<SessionEntity>(_cursor.count)
        while (_cursor.moveToNext()) {
            val _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId)
            val _tmpStateJson = _cursor.getString(_cursorIndexOfStateJson)
            val _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
            _result.add(SessionEntity(_tmpPeerId, _tmpStateJson, _tmpUpdatedAt))
        }
        return _result
    }

    companion object {
        /**
         * No type converters are needed, since every field is a String or Long.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
