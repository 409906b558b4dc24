/*
 * Adds a friend from a payload. It first stores the key as an unverified remote contact, then asks
 * for the friend add and passes the manager's string result to the callback.
 */
package com.vellenix.android.ui

import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Transport

internal class AddFriendByQrAction(
    private val payload: FriendPayload,
    private val viewModel: AppViewModel,
    private val onResult: (String) -> Unit,
) {
    suspend fun run() {
        // If the public key is empty, no contact is stored, but the friend add is still requested.
        if (payload.pubB64.isNotEmpty()) {
            viewModel.graph.contactRepository.upsert(
                Contact(
                    id = payload.nodeId,
                    displayName = payload.name,
                    publicKeyB64 = payload.pubB64,
                    transport = Transport.REMOTE,
                    lastSeen = System.currentTimeMillis(),
                    isFriend = false,
                )
            )
        }
        onResult(viewModel.graph.remoteChatManager.requestFriend(payload.nodeId))
    }
}
