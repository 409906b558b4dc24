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
 * Implements MessageDao over the messages table. It uses one insertion adapter and four shared
 * UPDATE/DELETE statements, each run inside its own transaction. It also has two Flow queries that
 * re-run on any change to messages and three one-shot reads. All reads share readRows, which maps
 * eleven columns and turns SQL NULL in msgId and attachment into Kotlin null.
 */
class MessageDao_Impl(private val __db: RoomDatabase) : MessageDao {
    /**
     * nullif(?, 0) turns an entity id of 0 into NULL, so SQLite chooses the id when id is an
     * integer primary key. A nonzero id that conflicts with a stored row makes OR REPLACE
     * overwrite that row.
     */
    private val __insertionAdapterOfMessageEntity: EntityInsertionAdapter<MessageEntity> =
        object : EntityInsertionAdapter<MessageEntity>(__db) {
            override fun createQuery(): String {
                return "INSERT OR REPLACE INTO `messages` (`id`,`msgId`,`conversationId`,`senderId`,`body`,`timestamp`,`direction`,`transport`,`status`,`attachment`,`expireAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"
            }

            override fun bind(statement: SupportSQLiteStatement, entity: MessageEntity) {
                statement.bindLong(1, entity.id)
                val _tmpMsgId = entity.msgId
                // msgId and attachment are nullable, so they bind NULL instead of a string.
                // readRows reverses this with isNull.
                if (_tmpMsgId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, _tmpMsgId)
                }
                statement.bindString(3, entity.conversationId)
                statement.bindString(4, entity.senderId)
                statement.bindString(5, entity.body)
                statement.bindLong(6, entity.timestamp)
                statement.bindString(7, entity.direction)
                statement.bindString(8, entity.transport)
                statement.bindString(9, entity.status)
                val _tmpAttachment = entity.attachment
                if (_tmpAttachment == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindString(10, _tmpAttachment)
                }
                // expireAt is always bound. A value of 0 keeps the row out of deleteExpired, whose
                // query requires expireAt > 0.
                statement.bindLong(11, entity.expireAt)
            }
        }

    private val __preparedStmtOfUpdateStatus: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String {
            return "UPDATE messages SET status = ? WHERE id = ?"
        }
    }

    private val __preparedStmtOfDeleteExpired: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String {
            // A row with expireAt 0 never matches. For now = 1000, a row with expireAt 1000 is
            // deleted and one with 1001 is kept.
            return "DELETE FROM messages WHERE expireAt > 0 AND expireAt <= ?"
        }
    }

    private val __preparedStmtOfDeleteById: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String {
            return "DELETE FROM messages WHERE id = ?"
        }
    }

    private val __preparedStmtOfDeleteConversation: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String {
            return "DELETE FROM messages WHERE conversationId = ?"
        }
    }

    override suspend fun insert(entity: MessageEntity): Long {
        // insertAndReturnId yields the row id of the inserted row, which is the newly assigned one
        // when the entity's id was 0. That value is what updateStatus and deleteById take as id.
        return CoroutinesRoom.execute(__db, true, Callable<Long> {
            __db.beginTransaction()
            try {
                val _result = __insertionAdapterOfMessageEntity.insertAndReturnId(entity)
                __db.setTransactionSuccessful()
                _result
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun updateStatus(id: Long, status: String) {
        CoroutinesRoom.execute(__db, true, Callable {
            // The statement is acquired and bound before the transaction, in placeholder order:
            // status first, then id. An unknown id changes no row and is not reported.
            val _stmt = __preparedStmtOfUpdateStatus.acquire()
            var _argIndex = 1
            _stmt.bindString(_argIndex, status)
            _argIndex = 2
            _stmt.bindLong(_argIndex, id)
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                __preparedStmtOfUpdateStatus.release(_stmt)
            }
        })
    }

    override suspend fun deleteExpired(now: Long): Int {
        return CoroutinesRoom.execute(__db, true, Callable<Int> {
            val _stmt = __preparedStmtOfDeleteExpired.acquire()
            val _argIndex = 1
            _stmt.bindLong(_argIndex, now)
            try {
                __db.beginTransaction()
                try {
                    // executeUpdateDelete gives the number of rows removed. That count is returned
                    // to the caller after the commit, and it is 0 when nothing had expired.
                    val _result = _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                    _result
                } finally {
                    __db.endTransaction()
                }
            } finally {
                // Released in the outer finally, so the shared statement is returned even if the
                // transaction throws.
                __preparedStmtOfDeleteExpired.release(_stmt)
            }
        })
    }

    override suspend fun deleteById(id: Long) {
        CoroutinesRoom.execute(__db, true, Callable {
            val _stmt = __preparedStmtOfDeleteById.acquire()
            val _argIndex = 1
            _stmt.bindLong(_argIndex, id)
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                __preparedStmtOfDeleteById.release(_stmt)
            }
        })
    }

    override suspend fun deleteConversation(conversationId: String) {
        CoroutinesRoom.execute(__db, true, Callable {
            val _stmt = __preparedStmtOfDeleteConversation.acquire()
            val _argIndex = 1
            // One statement in one transaction removes every message with this conversationId. A
            // conversationId with no messages removes nothing.
            _stmt.bindString(_argIndex, conversationId)
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                __preparedStmtOfDeleteConversation.release(_stmt)
            }
        })
    }

    override fun forConversation(conversationId: String): Flow<List<MessageEntity>> {
        val _sql = "SELECT * FROM messages WHERE conversationId = ? ORDER BY timestamp"
        val _statement = RoomSQLiteQuery.acquire(_sql, 1)
        val _argIndex = 1
        _statement.bindString(_argIndex, conversationId)
        // The bound conversationId stays in the statement, so each re-run after a change to
        // messages queries the same conversation. Messages come oldest first.
        return CoroutinesRoom.createFlow(__db, false, arrayOf("messages"), listCallable(_statement))
    }

    override fun all(): Flow<List<MessageEntity>> {
        // Lists messages from all conversations, newest first.
        val _sql = "SELECT * FROM messages ORDER BY timestamp DESC"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        return CoroutinesRoom.createFlow(__db, false, arrayOf("messages"), listCallable(_statement))
    }

    override suspend fun pending(): List<MessageEntity> {
        // PENDING is a literal in the SQL, so only rows whose status is exactly that string are
        // listed, oldest first. The result is a one-time snapshot, not a Flow.
        val _sql = "SELECT * FROM messages WHERE status = 'PENDING' ORDER BY timestamp"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        val _cancellationSignal = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<MessageEntity>> {
            val _cursor = query(__db, _statement, false, null)
            try {
                readRows(_cursor)
            } finally {
                _cursor.close()
                _statement.release()
            }
        })
    }

    override suspend fun findByMsgId(msgId: String): MessageEntity? {
        // LIMIT 1 stops at the first matching row. With no match the list is empty and firstOrNull
        // gives null.
        val _sql = "SELECT * FROM messages WHERE msgId = ? LIMIT 1"
        val _statement = RoomSQLiteQuery.acquire(_sql, 1)
        val _argIndex = 1
        _statement.bindString(_argIndex, msgId)
        val _cancellationSignal = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<MessageEntity?> {
            val _cursor = query(__db, _statement, false, null)
            try {
                readRows(_cursor).firstOrNull()
            } finally {
                _cursor.close()
                _statement.release()
            }
        })
    }

    /** Query callable for a Flow: the statement stays bound for every re-run and is released with it. */
    private fun listCallable(_statement: RoomSQLiteQuery): Callable<List<MessageEntity>> =
        object : Callable<List<MessageEntity>> {
            override fun call(): List<MessageEntity> {
                // Only the cursor closes on each run. The statement stays bound for the next
                // re-run of the Flow.
                val _cursor = query(__db, _statement, false, null)
                try {
                    return readRows(_cursor)
                } finally {
                    _cursor.close()
                }
            }

            // The pooled statement is returned only when the callable is garbage-collected,
            // because the Flow may call it again after any change.
            protected fun finalize() {
                _statement.release()
            }
        }

    /**
     * Column indexes are resolved by name once per cursor, and a missing column throws. An empty
     * cursor yields an empty list.
     */
    private fun readRows(_cursor: Cursor): List<MessageEntity> {
        val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfMsgId = getColumnIndexOrThrow(_cursor, "msgId")
        val _cursorIndexOfConversationId = getColumnIndexOrThrow(_cursor, "conversationId")
        val _cursorIndexOfSenderId = getColumnIndexOrThrow(_cursor, "senderId")
        val _cursorIndexOfBody = getColumnIndexOrThrow(_cursor, "body")
        val _cursorIndexOfTimestamp = getColumnIndexOrThrow(_cursor, "timestamp")
        val _cursorIndexOfDirection = getColumnIndexOrThrow(_cursor, "direction")
        val _cursorIndexOfTransport = getColumnIndexOrThrow(_cursor, "transport")
        val _cursorIndexOfStatus = getColumnIndexOrThrow(_cursor, "status")
        val _cursorIndexOfAttachment = getColumnIndexOrThrow(_cursor, "attachment")
        val _cursorIndexOfExpireAt = getColumnIndexOrThrow(_cursor, "expireAt")
        val _result = ArrayList<MessageEntity>(_cursor.count)
        while (_cursor.moveToNext()) {
            val _tmpId = _cursor.getLong(_cursorIndexOfId)
            // A NULL msgId reads back as null, mirroring bindNull in bind. The same check is
            // applied to attachment below.
            val _tmpMsgId: String? = if (_cursor.isNull(_cursorIndexOfMsgId)) null else _cursor.getString(_cursorIndexOfMsgId)
            val _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId)
            val _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId)
            val _tmpBody = _cursor.getString(_cursorIndexOfBody)
            val _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
            val _tmpDirection = _cursor.getString(_cursorIndexOfDirection)
            val _tmpTransport = _cursor.getString(_cursorIndexOfTransport)
            val _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpAttachment: String? = if (_cursor.isNull(_cursorIndexOfAttachment)) null else _cursor.getString(_cursorIndexOfAttachment)
            val _tmpExpireAt = _cursor.getLong(_cursorIndexOfExpireAt)
            _result.add(
                MessageEntity(
                    _tmpId, _tmpMsgId, _tmpConversationId, _tmpSenderId, _tmpBody, _tmpTimestamp,
                    _tmpDirection, _tmpTransport, _tmpStatus, _tmpAttachment, _tmpExpireAt,
                ),
            )
        }
        return _result
    }

    companion object {
        /**
         * No type converters are needed, since every field is a String, nullable String or Long.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
