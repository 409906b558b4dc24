/*
 * One item of the relay inbox: its sequence number, kind (dm, groupmsg, groupinvite, friendreq,
 * friendack), the sender's node id and the payload text.
 */
package com.vellenix.android.chat

data class ChatInboxItem(val seq: Long, val kind: String, val fromId: String, val payload: String)
