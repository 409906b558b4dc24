/*
 * Draws the message at an index as a bubble. Only incoming lobby messages get a sender label,
 * found by matching the sender id against the current contacts.
 */
package com.vellenix.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Direction

/**
 * Renders one chat message; in the lobby, incoming messages are labelled with the sender's
 * display name, or the first 12 characters of the sender id when no name is known.
 */
class ChatDetailItemContent(
    private val items: List<Any?>,
    private val isLobby: Boolean,
    private val contacts: State<List<Contact>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a ChatMessage, or this cast throws.
        val msg = items[index] as ChatMessage
        val senderName = if (isLobby && msg.direction == Direction.INCOMING) {
            val contact: Contact? = contacts.value.find {
                it.id == msg.senderId
            }
            // An unknown sender shows the id's first 12 characters: 'abcdefghijklmnop' gives
            // 'abcdefghijkl', and shorter ids stay whole.
            contact?.displayName ?: msg.senderId.take(12)
        } else {
            null
        }
        MessageBubble(msg, senderName)
    }
}
