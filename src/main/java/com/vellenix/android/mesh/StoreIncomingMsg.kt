package com.vellenix.android.mesh

import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport

/** Persists an incoming mesh message unless it is already stored, then upserts the sender contact. */
internal suspend fun MeshManager.storeIncomingMsg(
    msgId: String,
    src: String,
    isFile: Boolean,
    body: String,
    srcPub: ByteArray
) {
    if (msgId.isEmpty() || !messageRepository.existsByMsgId(msgId)) {
        messageRepository.save(
            ChatMessage(
                msgId = msgId.ifEmpty { null },
                conversationId = src,
                senderId = src,
                text = if (isFile) "" else body,
                timestamp = System.currentTimeMillis(),
                direction = Direction.INCOMING,
                transport = Transport.MESH,
                status = MessageStatus.DELIVERED,
                attachmentUrl = if (isFile) body else null
            )
        )
    }
    upsertContact(src, src.take(12), srcPub)
}
