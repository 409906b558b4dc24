/*
 * Exposes contact and message storage as domain models by passing each DAO result through the
 * private mapping extensions at the end. The Flow readers re-map every list the DAO emits. The
 * suspend calls map once. Enum fields cross the boundary as their constant names: writers store
 * the name, and readers parse it back with valueOf.
 */
package com.vellenix.android.data.repository

import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.db.ContactDao
import com.vellenix.android.data.db.ContactEntity
import com.vellenix.android.data.db.MessageDao
import com.vellenix.android.data.db.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Contact operations over the contact DAO. */
class ContactRepository(private val dao: ContactDao) {

    fun all(): Flow<List<Contact>> = dao.all().map { it.map(ContactEntity::toDomain) }

    suspend fun upsert(contact: Contact) {
        dao.upsert(contact.toEntity())
    }

    /**
     * An id with no stored contact counts as not a friend instead of failing.
     */
    suspend fun isFriend(id: String): Boolean = dao.get(id)?.isFriend ?: false

    suspend fun setFriend(id: String, friend: Boolean) {
        dao.setFriend(id, friend)
    }

    suspend fun delete(id: String) {
        dao.delete(id)
    }
}

/** Message operations over the message DAO. */
class MessageRepository(private val dao: MessageDao) {

    fun all(): Flow<List<ChatMessage>> = dao.all().map { it.map(MessageEntity::toDomain) }

    fun forConversation(conversationId: String): Flow<List<ChatMessage>> =
        dao.forConversation(conversationId).map { it.map(MessageEntity::toDomain) }

    /**
     * Returns a single snapshot rather than a Flow; which rows count as pending is set by the DAO
     * query.
     */
    suspend fun pending(): List<ChatMessage> =
        dao.pending().map(MessageEntity::toDomain)

    suspend fun save(message: ChatMessage): Long = dao.insert(message.toEntity())

    suspend fun updateStatus(id: Long, status: MessageStatus) {
        // Stores the same name form that toEntity writes, so the status column stays parseable by
        // valueOf.
        dao.updateStatus(id, status.name)
    }
}

// ---- entity <-> domain mapping ----

private fun MessageEntity.toDomain() = ChatMessage(
    id = id,
    conversationId = conversationId,
    senderId = senderId,
    body = body,
    timestamp = timestamp,
    direction = Direction.valueOf(direction),
    transport = Transport.valueOf(transport),
    status = MessageStatus.valueOf(status),
    attachment = attachment,
)

/**
 * Renaming an enum constant would leave rows already stored under the old name unreadable.
 */
private fun ChatMessage.toEntity() = MessageEntity(
    id = id,
    conversationId = conversationId,
    senderId = senderId,
    body = body,
    timestamp = timestamp,
    direction = direction.name,
    transport = transport.name,
    status = status.name,
    attachment = attachment,
)

/**
 * Transport.valueOf throws IllegalArgumentException if the stored string matches no constant name.
 */
private fun ContactEntity.toDomain() = Contact(
    id = id,
    displayName = displayName,
    publicKeyB64 = publicKeyB64,
    transport = Transport.valueOf(transport),
    lastSeen = lastSeen,
    isFriend = isFriend,
)

private fun Contact.toEntity() = ContactEntity(
    id = id,
    displayName = displayName,
    publicKeyB64 = publicKeyB64,
    transport = transport.name,
    lastSeen = lastSeen,
    isFriend = isFriend,
)
