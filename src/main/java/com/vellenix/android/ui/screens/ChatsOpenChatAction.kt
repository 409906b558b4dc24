/*
 * Wraps onOpenChat as a no-argument callback that passes only this conversation's id.
 */
package com.vellenix.android.ui.screens

/**
 * Opens the chat of the given conversation.
 */
internal class ChatsOpenChatAction(private val onOpenChat: Function1<String, Unit>, private val conv: Conversation) : Function0<Unit> {
    override fun invoke() {
        onOpenChat.invoke(conv.id)
    }
}
