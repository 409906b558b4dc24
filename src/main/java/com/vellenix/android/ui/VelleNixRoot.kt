/*
 * Builds the app's top-level Compose UI: a modal navigation drawer around a scaffold whose top
 * bar, floating action button and body all follow two pieces of state, the current Screen and an
 * optional open chat id. A non-null chat id takes priority and shows a conversation; otherwise the
 * current screen's content is shown. Drawer items, the floating button and the chat screens change
 * that state, and the drawer is opened and closed through a coroutine scope. The runtime
 * permissions the mesh needs are listed here as well.
 */
package com.vellenix.android.ui

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ImportExport
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellenix.android.R
import com.vellenix.android.ui.screens.AboutScreen
import com.vellenix.android.ui.screens.Avatar
import com.vellenix.android.ui.screens.ChatsScreen
import com.vellenix.android.ui.screens.ConversationScreen
import com.vellenix.android.ui.screens.EpidemicScreen
import com.vellenix.android.ui.screens.MeshScreen
import com.vellenix.android.ui.screens.NewChatScreen
import com.vellenix.android.ui.screens.SettingsScreen
import kotlinx.coroutines.launch

/**
 * Location permissions are always requested; the three Bluetooth runtime permissions are added
 * only on API 31 (S) and above, so the array has two entries on older devices and five on newer
 * ones.
 */
val REQUIRED_PERMISSIONS: Array<String> = buildList {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_SCAN)
        add(Manifest.permission.BLUETOOTH_ADVERTISE)
        add(Manifest.permission.BLUETOOTH_CONNECT)
    }
}.toTypedArray()

/**
 * Navigation is kept as local remembered state rather than in the view model, so the view model
 * only supplies data and actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VelleNixRoot(vm: AppViewModel, startMeshWithPermission: () -> Unit, initialConversationId: String? = null) {
    // Held with remember, so it lasts only while this composable stays in composition.
    var screen by remember { mutableStateOf(Screen.CHATS) }
    // When non-null, the conversation replaces whatever screen is selected, and the top bar shows
    // a back arrow instead of the menu icon.
    var selectedChatId by remember { mutableStateOf(initialConversationId) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing the drawer are suspend calls, so clicks launch them in this scope.
    val drawerScope = rememberCoroutineScope()
    // Collected so the title of an open conversation updates when the contact list changes.
    val contacts by vm.contacts.collectAsState()
    // An open conversation is titled by the contact's name, or a shortened id if unknown
    val chatTitle = selectedChatId
        ?.let { id -> contacts.find { it.id == id }?.displayName ?: id.take(12) }
        ?: stringResource(screen.titleRes)
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Picking a drawer item also clears any open chat; without that the conversation
                // would keep covering the chosen screen.
                AppDrawer(
                    model = vm,
                    screen = screen,
                    onScreen = { selected ->
                        screen = selected
                        selectedChatId = null
                        drawerScope.launch { drawerState.close() }
                    },
                )
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(chatTitle) },
                    navigationIcon = {
                        if (selectedChatId != null) {
                            // Back clears only the chat id and leaves screen as it was, so the
                            // user returns to the screen the chat was opened from.
                            IconButton(onClick = { selectedChatId = null }) {
                                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.back))
                            }
                        } else {
                            IconButton(onClick = { drawerScope.launch { drawerState.open() } }) {
                                Icon(Icons.Rounded.Menu, contentDescription = stringResource(R.string.menu))
                            }
                        }
                    },
                )
            },
            floatingActionButton = {
                if (selectedChatId == null) {
                    // The floating button appears only on CHATS and MESH, and only when no
                    // conversation is open. It is the only way to reach NEW_CHAT and EPIDEMIC,
                    // which have no drawer items.
                    when (screen) {
                        Screen.CHATS -> ExtendedFloatingActionButton(
                            onClick = { screen = Screen.NEW_CHAT },
                            icon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                            text = { Text(stringResource(R.string.new_chat)) },
                        )
                        Screen.MESH -> ExtendedFloatingActionButton(
                            onClick = { screen = Screen.EPIDEMIC },
                            icon = { Icon(Icons.Rounded.ImportExport, contentDescription = null) },
                            text = { Text(stringResource(R.string.uplink)) },
                        )
                        else -> Unit
                    }
                }
            },
        ) { padding ->
            when (val currentChatId = selectedChatId) {
                null -> when (screen) {
                    // The permission-starting callback is passed only to the mesh screen.
                    Screen.MESH -> MeshScreen(vm, startMeshWithPermission, Modifier.padding(padding))
                    Screen.EPIDEMIC -> EpidemicScreen(vm, Modifier.padding(padding))
                    // Opening a chat from here also switches screen to CHATS. Example: after the
                    // user taps a contact on NEW_CHAT, the chat id is set and screen becomes
                    // CHATS, so Back lands on the chat list rather than the new-chat form.
                    Screen.NEW_CHAT, Screen.CONTACTS -> NewChatScreen(vm, Modifier.padding(padding), onOpenChat = { selectedChatId = it; screen = Screen.CHATS })
                    Screen.SETTINGS -> SettingsScreen(vm, Modifier.padding(padding))
                    Screen.ABOUT -> AboutScreen(vm, Modifier.padding(padding))
                    Screen.CHATS -> ChatsScreen(vm, Modifier.padding(padding), onOpenChat = { selectedChatId = it })
                }
                else -> ConversationScreen(vm, currentChatId, Modifier.padding(padding))
            }
        }
    }
}

/**
 * Draws the drawer header (avatar, display name, node id) and four navigation items. Every click
 * is reported through onScreen, and the caller switches screens and closes the drawer.
 */
@Composable
private fun AppDrawer(model: AppViewModel, screen: Screen, onScreen: (Screen) -> Unit) {
    val displayName by model.displayName.collectAsState()
    val nodeId by model.nodeId.collectAsState()
    Column(Modifier.padding(20.dp)) {
        Avatar(displayName, size = 56)
        Spacer(Modifier.height(12.dp))
        Text(displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // While nodeId is still empty, the initializing text takes its place inside the same
        // id-prefix format.
        Text(
            stringResource(R.string.id_prefix, nodeId.ifEmpty { stringResource(R.string.initializing) }),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    HorizontalDivider()
    // The highlight follows screen alone, so while a conversation is open the item for the screen
    // underneath it still shows as selected.
    NavigationDrawerItem(label = { Text(stringResource(R.string.chats)) }, selected = screen == Screen.CHATS, onClick = { onScreen(Screen.CHATS) })
    NavigationDrawerItem(label = { Text(stringResource(R.string.mesh_nearby)) }, selected = screen == Screen.MESH, onClick = { onScreen(Screen.MESH) })
    NavigationDrawerItem(label = { Text(stringResource(R.string.settings)) }, selected = screen == Screen.SETTINGS, onClick = { onScreen(Screen.SETTINGS) })
    NavigationDrawerItem(label = { Text(stringResource(R.string.about)) }, selected = screen == Screen.ABOUT, onClick = { onScreen(Screen.ABOUT) })
}
