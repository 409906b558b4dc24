/*
 * Turns a received file payload into an incoming mesh chat message. It reads the file's bytes,
 * stores them under the metadata token, and records the name, type, size and stored path as JSON.
 * It then saves the message and updates the sender's contact.
 */
package com.vellenix.android.mesh

import com.google.android.gms.nearby.connection.Payload
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import org.json.JSONObject

internal suspend fun MeshManager.handleFilePayload(payload: Payload.File, meta: PendingFileMeta) {
    // Unreadable or missing payload files are dropped silently
    val stream = try {
        payload.asJavaFile()?.readBytes()
    } catch (e: Exception) {
        null
    } ?: return
    val path = saveIncomingFile(meta.token, stream)
    val info = JSONObject().apply {
        put("name", meta.name)
        put("mime", meta.mime)
        // Size is the count of bytes actually read, not meta.size.
        put("size", stream.size)
        put("path", path.absolutePath)
    }.toString()
    // Lobby files land in the "#lobby" chat, others in the sender's chat.
    messageRepository.save(
        ChatMessage(
            chatId = if (meta.isLobby) "#lobby" else meta.src,
            senderPeerId = meta.src, text = "",
            timestamp = System.currentTimeMillis(),
            direction = Direction.INCOMING, transport = Transport.MESH,
            status = MessageStatus.DELIVERED, fileInfo = info,
        )
    )
    // The first 12 characters of the sender id serve as the contact name.
    upsertContact(meta.src, meta.src.take(12), meta.srcPub)
}
