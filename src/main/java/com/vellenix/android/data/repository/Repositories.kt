/*
 * The mapping extensions through which the repositories pass each DAO result, so callers deal in
 * domain models. Enum fields cross the boundary as their constant names: writers store the name,
 * and readers parse it back with valueOf.
 */
package com.vellenix.android.data.repository

import com.vellenix.android.core.model.ChatGroup
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.db.ChatGroupEntity
import com.vellenix.android.data.db.ContactEntity
import com.vellenix.android.data.db.MessageEntity

// ---- entity <-> domain mapping ----

internal fun MessageEntity.toDomain() = ChatMessage(
    id = id,
    msgId = msgId,
    conversationId = conversationId,
    senderId = senderId,
    body = body,
    timestamp = timestamp,
    direction = Direction.valueOf(direction),
    transport = Transport.valueOf(transport),
    status = MessageStatus.valueOf(status),
    attachment = attachment,
    expireAt = expireAt,
)

/**
 * Renaming an enum constant would leave rows already stored under the old name unreadable.
 */
internal fun ChatMessage.toEntity() = MessageEntity(
    id = id,
    msgId = msgId,
    conversationId = conversationId,
    senderId = senderId,
    body = body,
    timestamp = timestamp,
    direction = direction.name,
    transport = transport.name,
    status = status.name,
    attachment = attachment,
    expireAt = expireAt,
)

/**
 * Transport.valueOf throws IllegalArgumentException if the stored string matches no constant name.
 */
internal fun ContactEntity.toDomain() = Contact(
    id = id,
    displayName = displayName,
    publicKeyB64 = publicKeyB64,
    transport = Transport.valueOf(transport),
    lastSeen = lastSeen,
    isFriend = isFriend,
)

internal fun Contact.toEntity() = ContactEntity(
    id = id,
    displayName = displayName,
    publicKeyB64 = publicKeyB64,
    transport = transport.name,
    lastSeen = lastSeen,
    isFriend = isFriend,
)

internal fun ChatGroupEntity.toDomain() = ChatGroup(
    groupId = groupId,
    name = name,
    memberIds = memberIds.split(',').filter { it.isNotEmpty() },
)

internal fun ChatGroup.toEntity() = ChatGroupEntity(
    groupId = groupId,
    name = name,
    memberIds = memberIds.joinToString(","),
)
