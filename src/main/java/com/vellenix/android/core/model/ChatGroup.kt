/*
 * A chat group of the online relay chat: its id, name and member node ids.
 */
package com.vellenix.android.core.model

data class ChatGroup(
    val groupId: String,
    val name: String,
    val memberIds: List<String>,
)
