/*
 * Written by hand in the form room-compiler generates, since the annotation processor cannot run in this build.
 */
package com.vellenix.android.data.db

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.room.util.createCancellationSignal
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.ArrayList
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

class ChatGroupDao_Impl(private val __db: RoomDatabase) : ChatGroupDao {
    private val __insertionAdapterOfChatGroupEntity: EntityInsertionAdapter<ChatGroupEntity> =
        object : EntityInsertionAdapter<ChatGroupEntity>(__db) {
            override fun createQuery(): String {
                return "INSERT OR REPLACE INTO `chat_groups` (`groupId`,`name`,`memberIds`) VALUES (?,?,?)"
            }

            override fun bind(statement: SupportSQLiteStatement, entity: ChatGroupEntity) {
                statement.bindString(1, entity.groupId)
                statement.bindString(2, entity.name)
                statement.bindString(3, entity.memberIds)
            }
        }

    override suspend fun upsert(entity: ChatGroupEntity) {
        CoroutinesRoom.execute(__db, true, Callable {
            __db.beginTransaction()
            try {
                __insertionAdapterOfChatGroupEntity.insert(entity)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override fun all(): Flow<List<ChatGroupEntity>> {
        val _sql = "SELECT * FROM chat_groups ORDER BY name"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        return CoroutinesRoom.createFlow(__db, false, arrayOf("chat_groups"), object : Callable<List<ChatGroupEntity>> {
            override fun call(): List<ChatGroupEntity> {
                val _cursor = query(__db, _statement, false, null)
                try {
                    return readRows(_cursor)
                } finally {
                    _cursor.close()
                }
            }

            protected fun finalize() {
                _statement.release()
            }
        })
    }

    override suspend fun get(groupId: String): ChatGroupEntity? {
        val _sql = "SELECT * FROM chat_groups WHERE groupId = ?"
        val _statement = RoomSQLiteQuery.acquire(_sql, 1)
        val _argIndex = 1
        _statement.bindString(_argIndex, groupId)
        val _cancellationSignal = createCancellationSignal()
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<ChatGroupEntity?> {
            val _cursor = query(__db, _statement, false, null)
            try {
                readRows(_cursor).firstOrNull()
            } finally {
                _cursor.close()
                _statement.release()
            }
        })
    }

    private fun readRows(_cursor: Cursor): List<ChatGroupEntity> {
        val _cursorIndexOfGroupId = getColumnIndexOrThrow(_cursor, "groupId")
        val _cursorIndexOfName = getColumnIndexOrThrow(_cursor, "name")
        val _cursorIndexOfMemberIds = getColumnIndexOrThrow(_cursor, "memberIds")
        val _result = ArrayList<ChatGroupEntity>(_cursor.count)
        while (_cursor.moveToNext()) {
            val _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId)
            val _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpMemberIds = _cursor.getString(_cursorIndexOfMemberIds)
            _result.add(ChatGroupEntity(_tmpGroupId, _tmpName, _tmpMemberIds))
        }
        return _result
    }

    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
