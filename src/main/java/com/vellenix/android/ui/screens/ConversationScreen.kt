/*
 * One conversation: its messages as bubbles and a field to send a new one. A message goes to the
 * lobby, to the nearby peer with this id, or else over the online relay.
 */
package com.vellenix.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.vellenix.android.R
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.LOBBY_ID
import com.vellenix.android.ui.AppViewModel

/**
 * Shows one conversation and its input row. It takes the view model's whole message flow and keeps
 * only the messages whose conversationId equals this screen's id, ordered by timestamp. The send
 * button chooses a route from that same id.
 */
@Composable
fun ConversationScreen(vm: AppViewModel, conversationId: String, modifier: Modifier = Modifier) {
    // collectAsState recomposes the screen whenever a flow emits, so a newly stored message
    // reappears through this filter.
    val all by vm.messages.collectAsState()
    val peers by vm.peers.collectAsState()
    // The contacts are kept as a State object rather than a delegated value, so
    // ChatDetailItemContent receives the State itself.
    val contactsState = vm.contacts.collectAsState()
    // The filter and sort run again on each recomposition. sortedBy is stable, so two messages
    // with the same timestamp keep the order they had in the flow.
    val items = all.filter { it.conversationId == conversationId }.sortedBy { it.timestamp }
    // remember keeps the draft across recompositions, but not across a configuration change.
    var text by remember { mutableStateOf("") }
    Column(modifier.fillMaxSize()) {
        // Gets the filtered list, a flag for whether this is the lobby, and the contacts state.
        // The items call below uses it for each index.
        val itemContent = ChatDetailItemContent(items, conversationId == LOBBY_ID, contactsState)
        // weight(1f) gives the list all the height the input row leaves free, which keeps the row
        // at the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(8.dp)) {
            // Items are keyed by message id. A LazyColumn rejects a key that is used twice, so ids
            // must be unique within one conversation.
            items(
                items.size,
                ChatDetailKeyAt({ (it as ChatMessage).id }, items),
                ChatDetailContentTypeAt(ChatDetailNullContentType, items),
            ) { index -> itemContent.invoke(this, index) }
        }
        // The field and the button are centred vertically so they line up when the field grows.
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the field take the remaining width while the button keeps its
            // natural size.
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.message_hint)) })
            Button(
                onClick = {
                    val body = text.trim()
                    if (body.isNotEmpty()) {
                        // The peer is looked up in the peers snapshot taken at click time. A
                        // nearby conversation therefore uses the peer's own id as its conversation
                        // id.
                        val peer = peers.find { it.peerId == conversationId }
                        when {
                            // The lobby is tested first, so it wins even if a peer carried the
                            // lobby id.
                            conversationId == LOBBY_ID -> vm.sendLobbyMessage(body)
                            // A peer in range is sent to directly. Any other id goes over the
                            // relay, for example "abc" with no matching peer becomes
                            // sendRemoteDm("abc", body).
                            peer != null -> vm.sendToPeer(peer, body)
                            else -> vm.sendRemoteDm(conversationId, body)
                        }
                        // The field is cleared only after a send. Blank input such as "   " trims
                        // to empty, sends nothing and stays in the field.
                        text = ""
                    }
                },
                modifier = Modifier.padding(start = 8.dp),
            ) { Text(stringResource(R.string.send)) }
        }
    }
}

/** One message; outgoing ones sit on the right in the primary colour. */
@Composable
fun MessageBubble(msg: ChatMessage, senderName: String?) {
    // The direction alone decides the side and the colour pair of the bubble.
    val outgoing = msg.direction == Direction.OUTGOING
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
    ) {
        // The background comes before the padding, so the coloured shape also covers the 10 dp
        // padding.
        Column(
            Modifier
                .background(
                    if (outgoing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .padding(10.dp),
        ) {
            // The sender label appears only when a name is passed; null hides it entirely.
            if (senderName != null) {
                Text(senderName, style = MaterialTheme.typography.labelSmall)
            }
            // The body colour is the "on" colour of the bubble's background: onPrimary for
            // outgoing, onSurfaceVariant for incoming.
            Text(
                msg.body,
                color = if (outgoing) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A present attachment is shown only as its text, in the small label style.
            msg.attachment?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
