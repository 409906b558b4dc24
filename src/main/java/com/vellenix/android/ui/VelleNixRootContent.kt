/*
 * Renders the main content area inside caller-supplied padding, showing either one open
 * conversation or one of the top-level screens. Two shared mutable states drive the choice: a
 * non-null selected chat id takes precedence over the current screen. Screens write back to that
 * id to open or close a conversation. The view model is handed through unchanged to every screen
 * that takes it.
 */
package com.vellenix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.vellenix.android.ui.screens.AboutScreen
import com.vellenix.android.ui.screens.ConversationScreen
import com.vellenix.android.ui.screens.ChatsScreen
import com.vellenix.android.ui.screens.MeshScreen
import com.vellenix.android.ui.screens.NewChatScreen
import com.vellenix.android.ui.screens.SettingsScreen

internal class VelleNixRootContent(
    private val vm: AppViewModel,
    private val startMeshWithPermission: () -> Unit,
    private val selectedChatId: MutableState<String?>,
    private val currentScreen: MutableState<Screen>,
) {
    /**
     * As an operator invoke, the instance can be called like a composable function that takes
     * PaddingValues.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading value during composition makes this content recompose whenever the selected
            // chat changes.
            val chatId = selectedChatId.value
            if (chatId != null) {
                ConversationScreen(vm, chatId)
            } else {
                when (currentScreen.value) {
                    Screen.CHATS -> ChatsScreen(
                        vm = vm,
                        onOpenChat = { selectedChatId.value = it },
                    )
                    // Only the mesh screen receives the permission-starting callback, which is
                    // forwarded as is.
                    Screen.MESH -> MeshScreen(vm, startMeshWithPermission)
                    Screen.SETTINGS -> SettingsScreen(vm = vm)
                    Screen.ABOUT -> AboutScreen(vm)
                    // Contacts and the new-chat form share one screen; opening a chat returns to CHATS.
                    Screen.NEW_CHAT, Screen.CONTACTS -> NewChatScreen(vm, onOpenChat = {
                        selectedChatId.value = it; currentScreen.value = Screen.CHATS
                    })
                    else -> Unit
                }
            }
        }
    }
}
