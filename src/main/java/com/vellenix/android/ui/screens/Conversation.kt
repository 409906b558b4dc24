/*
 * Bundles a conversation's id and name with its last ChatMessage.
 */
package com.vellenix.android.ui.screens

import com.vellenix.android.core.model.ChatMessage

data class Conversation(val id: String, val name: String, val last: ChatMessage)
