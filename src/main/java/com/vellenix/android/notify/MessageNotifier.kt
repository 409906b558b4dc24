/*
 * Raises a notification for each incoming message stored after start; tapping it opens the
 * conversation in MainActivity. The sender is shown by contact name when the contact is known.
 */
package com.vellenix.android.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.vellenix.android.R
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MessageNotifier(
    private val context: Context,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
) {
    /**
     * Nothing here cancels this scope, so the collector started by start lives as long as this
     * object does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each call launches another collector, so call it once, or every new message is announced
     * once per call.
     */
    fun start() {
        scope.launch {
            // Messages already stored at the first emission are not announced.
            var lastId: Long? = null
            messageRepository.all().collect { list ->
                val seen = lastId
                // The baseline only rises: if the first emission holds ids 1 to 5, lastId becomes
                // 5 and nothing is shown. If a later emission holds ids 1 to 7, incoming 6 and 7
                // are announced in id order and lastId becomes 7. An empty list leaves it
                // unchanged.
                lastId = maxOf(seen ?: 0L, list.maxOfOrNull { it.id } ?: 0L)
                if (seen == null) return@collect
                // Outgoing messages still raise lastId but are never announced.
                list.filter { it.id > seen && it.direction == Direction.INCOMING }
                    .sortedBy { it.id }
                    .forEach { notify(it) }
            }
        }
    }

    private suspend fun notify(message: ChatMessage) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every call is harmless: recreating an existing channel id does
        // not reset the importance the user chose.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_HIGH),
        )
        // When the repository has no contact for the sender, the first 12 characters of the sender
        // id are shown instead.
        val sender = contactRepository.get(message.senderId)?.displayName ?: message.senderId.take(12)
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP brings
        // an existing MainActivity forward, which then receives the conversation id under this
        // extra key.
        val open = Intent(context, MainActivity::class.java)
            .putExtra("apiin.conversationId", message.conversationId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the conversation id's hash, so each conversation keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            context, message.conversationId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(sender)
            .setContentText(message.body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Using the same hash as the notification id makes a newer message in a conversation
        // replace the earlier notification instead of adding another.
        nm.notify(message.conversationId.hashCode(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "messages"
    }
}
