/*
 * The nearby mesh: start or stop it, the peers in range with their friend buttons, friend requests
 * to accept or decline; and the uplink screen with the gateways that offer internet.
 */
package com.vellenix.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.vellenix.android.R
import com.vellenix.android.ui.AppViewModel

/**
 * Mesh control screen. Start calls the lambda the caller supplies, so permission handling happens
 * outside this screen. Stop goes straight to the view model. Below the buttons come the error, the
 * friend requests and the peers.
 */
@Composable
fun MeshScreen(vm: AppViewModel, startMeshWithPermission: () -> Unit, modifier: Modifier = Modifier) {
    val peers by vm.peers.collectAsState()
    val requests by vm.friendRequests.collectAsState()
    // A null error hides the error line.
    val error by vm.meshError.collectAsState()
    // Kept as a State object because PeerItemContent takes the State, not its value.
    val contacts = vm.contacts.collectAsState()
    // The Column does not scroll. The requests are drawn eagerly with forEach, so many requests
    // push the peer list down.
    Column(modifier.fillMaxSize().padding(8.dp)) {
        Row {
            Button(onClick = startMeshWithPermission) { Text(stringResource(R.string.start_mesh)) }
            OutlinedButton(onClick = { vm.stopMesh() }, Modifier.padding(start = 8.dp)) { Text(stringResource(R.string.stop_mesh)) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The headline shows the display name or, when that is blank, the first 12 characters of
        // the peer id. take(12) returns a shorter id whole.
        requests.forEach { req ->
            ListItem(
                headlineContent = { Text(stringResource(R.string.friend_request_from, req.displayName.ifBlank { req.peerId.take(12) })) },
                trailingContent = {
                    Row {
                        // Both buttons hand the whole request object to the view model.
                        Button(onClick = { vm.acceptFriendRequest(req) }) { Text(stringResource(R.string.accept)) }
                        OutlinedButton(onClick = { vm.declineFriendRequest(req) }, Modifier.padding(start = 4.dp)) { Text(stringResource(R.string.decline)) }
                    }
                },
            )
        }
        // Heading for the lazily drawn peer list below.
        Text(stringResource(R.string.peers), style = MaterialTheme.typography.titleSmall)
        // Rebuilt on every recomposition with the current peers list, contacts state and view
        // model.
        val peerItem = PeerItemContent(peers, contacts, vm)
        // Only the peers are in a lazy list; the requests above are not.
        LazyColumn {
            // Rows are keyed by peerId, so two peers with the same id in the list would make the
            // LazyColumn fail.
            items(peers.size, PeerKeyAt({ it.peerId }, peers), PeerContentTypeAt(ItemsNullContentType, peers)) { index ->
                peerItem(this, index)
            }
        }
    }
}

/**
 * Uplink screen. It shows online or offline with the uplink type, then one row per gateway. The
 * preferred gateway is labelled as selected, and every other gateway offers a button that calls
 * selectGateway with its peer id.
 */
@Composable
fun EpidemicScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val gateways by vm.gateways.collectAsState()
    // The preferred id is compared with each gateway's peerId to choose that row's trailing
    // content.
    val preferred by vm.preferredGatewayId.collectAsState()
    val online by vm.internetOnline.collectAsState()
    val uplink by vm.uplinkType.collectAsState()
    Column(modifier.fillMaxSize().padding(8.dp)) {
        // The same uplink argument is passed whichever of the two strings is chosen.
        Text(stringResource(if (online) R.string.internet_online else R.string.internet_offline, uplink))
        Text(stringResource(R.string.gateways), style = MaterialTheme.typography.titleSmall)
        // Eager forEach: the whole gateway list is composed at once.
        gateways.forEach { gw ->
            ListItem(
                headlineContent = { Text(gw.displayName.ifBlank { gw.peerId.take(12) }) },
                supportingContent = { Text("${gw.uplink} · ${gw.battery}% · ${gw.hops}") },
                trailingContent = {
                    if (gw.peerId == preferred) {
                        // The selected row has a label instead of a button, so it cannot be chosen
                        // again.
                        Text(stringResource(R.string.selected), color = MaterialTheme.colorScheme.primary)
                    } else {
                        // Selecting a gateway updates preferredGatewayId; when that emits, this
                        // row switches to the label.
                        OutlinedButton(onClick = { vm.selectGateway(gw.peerId) }) { Text(stringResource(R.string.use)) }
                    }
                },
            )
        }
    }
}
