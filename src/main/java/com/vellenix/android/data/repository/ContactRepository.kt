package com.vellenix.android.data.repository

import com.vellenix.android.core.model.Contact
import com.vellenix.android.data.db.ContactDao
import com.vellenix.android.data.db.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ContactRepository(private val dao: ContactDao) {
    fun all(): Flow<List<Contact>> = dao.all().map { it.map(ContactEntity::toDomain) }
    fun friends(): Flow<List<Contact>> = dao.friends().map { it.map(ContactEntity::toDomain) }

    suspend fun get(id: String): Contact? = dao.get(id)?.toDomain()
    suspend fun upsert(contact: Contact) = dao.upsert(contact.toEntity())

    /**
     * A missing row counts as not a friend, so unknown ids give false instead of null.
     */
    suspend fun isFriend(id: String): Boolean = dao.get(id)?.isFriend ?: false
    suspend fun setFriend(id: String, friend: Boolean) = dao.setFriend(id, friend)

    suspend fun delete(id: String) = dao.delete(id)
}
