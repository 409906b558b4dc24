/*
 * Asks the remote chat manager to add one node and forwards its string result.
 */
package com.vellenix.android.ui

internal class AddRemoteFriendAction(
    private val onResult: (String) -> Unit,
    private val viewModel: AppViewModel,
    private val nodeId: String,
) {
    suspend fun run() = onResult(viewModel.graph.remoteChatManager.requestFriend(nodeId))
}
