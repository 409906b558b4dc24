/*
 * Starting a chat: pick a known contact, add a friend by node id, or paste a friend link (the text
 * of a friend QR code).
 */
package com.vellenix.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.vellenix.android.R
import com.vellenix.android.ui.AppViewModel
import com.vellenix.android.ui.QrCodeUtil

/**
 * Adds a friend from the typed text and lists the known contacts. Tapping a contact calls
 * onOpenChat with the contact's id.
 */
@Composable
fun NewChatScreen(vm: AppViewModel, modifier: Modifier = Modifier, onOpenChat: (String) -> Unit) {
    val contacts by vm.contacts.collectAsState()
    // The input is not cleared after adding, so the user can retry or correct it.
    var input by remember { mutableStateOf("") }
    // Holds the text the view model's callback returns; it is shown only when non-empty.
    var result by remember { mutableStateOf("") }
    Column(modifier.fillMaxSize().padding(8.dp)) {
        OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.add_friend_hint)) })
        // A friend link is tried first. If parsing fails, any non-empty text is taken as a node
        // id. For example, " node1 " becomes parse null and then addRemoteFriend("node1"). Empty
        // input does nothing.
        Button(onClick = {
            val text = input.trim()
            val payload = QrCodeUtil.parseFriendUri(text)
            if (payload != null) vm.addFriendByQr(payload) { result = it }
            else if (text.isNotEmpty()) vm.addRemoteFriend(text) { result = it }
        }) { Text(stringResource(R.string.add_friend)) }
        // The callback text is placed into a localised template.
        if (result.isNotEmpty()) Text(stringResource(R.string.add_friend_result, result))
        // The contact id doubles as the conversation id passed to onOpenChat.
        contacts.forEach { c ->
            ListItem(
                modifier = Modifier.clickable { onOpenChat(c.id) },
                leadingContent = { Avatar(c.displayName, size = 32) },
                headlineContent = { Text(c.displayName.ifBlank { c.id.take(12) }) },
            )
        }
    }
}
