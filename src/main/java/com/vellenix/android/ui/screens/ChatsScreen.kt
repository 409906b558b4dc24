/*
 * The conversation list: one row per conversation, newest first, titled by the contact's name.
 * Also holds the round initial avatar that the rows and the drawer show.
 */
package com.vellenix.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellenix.android.R
import com.vellenix.android.ui.AppViewModel

@Composable
fun ChatsScreen(vm: AppViewModel, modifier: Modifier = Modifier, onOpenChat: (String) -> Unit) {
    // Whenever either messages or contacts emits, this recomposes and rebuilds the whole
    // conversation list.
    val messages by vm.messages.collectAsState()
    val contacts by vm.contacts.collectAsState()
    // Messages are grouped by conversation id, and each group's newest message by timestamp
    // becomes the preview. For example, messages in a at times 5 and 9 and in b at time 7 give row
    // a (preview from time 9), then row b.
    val conversations = messages.groupBy { it.conversationId }
        .map { (id, list) ->
            val last = list.maxBy { it.timestamp }
            // The title is the contact whose id equals the conversation id; otherwise it is the
            // first 12 characters of that id. The lookup is a linear scan for each conversation.
            Conversation(id, contacts.find { it.id == id }?.displayName ?: id.take(12), last)
        }
        .sortedByDescending { it.last.timestamp }
    // With no messages at all, a centred placeholder is shown and the list is skipped.
    if (conversations.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.no_chats), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    LazyColumn(modifier.fillMaxSize()) {
        // Item keys come from each Conversation's id, so a row keeps its identity when newer
        // messages reorder the list.
        items(
            conversations.size,
            ChatsKeyAt({ (it as Conversation).id }, conversations),
            ChatsContentTypeAt(ChatsNullContentType, conversations),
        ) { index ->
            val conv = conversations[index]
            // Tapping a row passes this conversation to onOpenChat through ChatsOpenChatAction.
            ListItem(
                modifier = Modifier.clickable(onClick = ChatsOpenChatAction(onOpenChat, conv)),
                leadingContent = { Avatar(conv.name, size = 40) },
                headlineContent = { Text(conv.name) },
                supportingContent = { Text(conv.last.body, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
    }
}

/** A round badge with the first letter of the name. */
@Composable
fun Avatar(name: String, size: Int) {
    // The size is taken in dp and used as both width and height, so the circle stays round.
    Box(
        Modifier.size(size.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Leading spaces are trimmed and the first character is uppercased, so "  mila" shows "M".
        // An empty or blank name shows "?".
        Text(
            name.trim().take(1).uppercase().ifEmpty { "?" },
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.padding(2.dp),
        )
    }
}
