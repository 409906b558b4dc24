/*
 * Renders one row of a lazy peer list from an index into a fixed peer list, first checking whether
 * the contacts state marks that peer as a friend. That check drives the star and bold headline,
 * and whether the trailing slot shows a label or a button. The button sends verified peers to
 * addFriend and unverified ones to ensureDm on the view model, passing the peer id and display
 * name. The supporting line shows a shortened id, the transport name and the signal strength.
 */
package com.vellenix.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.vellenix.android.R
import com.vellenix.android.core.model.Contact
import com.vellenix.android.mesh.MeshPeer
import com.vellenix.android.ui.AppViewModel

/**
 * Item content for the peers list on the mesh screen. Peers that are already
 * friends show a label; all others get a button.
 */
internal class PeerItemContent(
    private val items: List<MeshPeer>,
    private val contacts: State<List<Contact>>,
    private val viewModel: AppViewModel,
) {
    /**
     * The scope parameter is never read in the body, hence the suppression.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val peer = items[index]
        // Reading contacts.value inside the composable makes the row recompose when the contact
        // list changes; a peer counts as a friend only if a contact with the same id also has
        // isFriend set.
        val knownFriend = contacts.value.any { it.id == peer.peerId && it.isFriend }
        // A blank display name falls back to the first 12 characters of the peer id.
        ListItem(
            headlineContent = {
                val label = peer.displayName.ifBlank { peer.peerId.take(12) }
                Text(
                    text = if (knownFriend) "★ $label" else label,
                    fontWeight = if (knownFriend) FontWeight.Bold else null,
                )
            },
            supportingContent = {
                Text(
                    "${peer.peerId.take(6)}…${peer.peerId.takeLast(6)}  ·  ${peer.transport.name}  ·  ${peer.rssiDbm} dBm",
                    fontFamily = FontFamily.Monospace,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            trailingContent = {
                if (knownFriend) {
                    Text(
                        stringResource(R.string.friend),
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else
                    OutlinedButton(
                        onClick = {
                            if (peer.isVerified) viewModel.addFriend(peer.peerId, peer.displayName)
                            else viewModel.ensureDm(peer.peerId, peer.displayName)
                        },
                    ) {
                        Text(stringResource(R.string.add_friend))
                    }
            },
        )
    }
}
