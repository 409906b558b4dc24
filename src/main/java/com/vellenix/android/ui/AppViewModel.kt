/*
 * Bridges the app's services to the UI: repository and service flows are exposed as StateFlows,
 * and each user action is forwarded to the matching manager, usually inside viewModelScope. At
 * construction, one coroutine loads the identity, publishes its fields and flips ready before it
 * starts online-mode chat, while a second coroutine watches Telegram auth and starts bridging when
 * the account reaches Ready and the bridge setting is on. All coroutines here live in
 * viewModelScope, so they are cancelled when the view model is cleared. Update download progress
 * and diagnostics collection are the only multi-step flows kept in this class.
 */
package com.vellenix.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.vellenix.android.core.AppUpdater
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.di.AppGraph
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Transport
import com.vellenix.android.mesh.FriendRequest
import com.vellenix.android.mesh.MeshPeer
import com.vellenix.android.telegram.TelegramDialog
import com.vellenix.android.telegram.TelegramState
import com.vellenix.android.telegram.TelegramStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Application view model. Exposes repository flows and mesh/bridge/identity
 * status to the UI, and delegates user actions to the service layer.
 */
class AppViewModel(internal val graph: AppGraph) : ViewModel() {

    /**
     * SharingStarted.Eagerly starts collecting as soon as the view model is built, so the list
     * stays current even with no UI observers; until the repository first emits, observers see an
     * empty list.
     */
    val messages: StateFlow<List<ChatMessage>> = graph.messageRepository.all()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val contacts: StateFlow<List<Contact>> = graph.contactRepository.all()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * A separate flow from contacts, so a friends screen can update without filtering the full
     * contact list itself.
     */
    val friends: StateFlow<List<Contact>> = graph.contactRepository.friends()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * These service flows are passed through as the same objects, not re-shared or converted, so
     * the UI observes exactly what the managers publish.
     */
    val remoteFriendRequests = graph.remoteChatManager.friendRequests
    val remoteOnline = graph.remoteChatManager.online
    val peers = graph.meshManager.peers
    val gateways = graph.meshManager.gateways
    val preferredGatewayId = graph.meshManager.preferredGatewayId
    val friendRequests = graph.meshManager.friendRequests
    val sentFriendRequests = graph.meshManager.sentFriendRequests
    val radioTransports = graph.meshManager.radioTransports
    val autoMesh = graph.meshManager.autoMesh
    val meshError = graph.meshManager.meshError
    val sendProgress = graph.meshManager.sendProgress
    val meshDiag = graph.meshManager.diag
    val internetOnline = graph.internetStatus.online
    val uplinkType = graph.internetStatus.uplink
    val telegramState = graph.telegramClient.state
    val gatewayEnabled = graph.bridgeManager.gatewayEnabled
    val gatewayChatId = graph.bridgeManager.gatewayChatId
    // Dialogs loaded on demand.
    private val _telegramDialogs = MutableStateFlow<List<TelegramDialog>>(emptyList())
    /**
     * Stays empty until loadTelegramDialogs runs; each load replaces the whole list rather than
     * merging into it.
     */
    val telegramDialogs: StateFlow<List<TelegramDialog>> = _telegramDialogs

    /**
     * The identity fields start as empty strings and get their real values only after identity
     * initialization finishes in init, so the UI should check ready before trusting them.
     */
    private val _nodeId = MutableStateFlow("")
    val nodeId: StateFlow<String> = _nodeId
    private val _fingerprint = MutableStateFlow("")
    val fingerprint: StateFlow<String> = _fingerprint
    private val _publicKeyB64 = MutableStateFlow("")
    val publicKeyB64: StateFlow<String> = _publicKeyB64
    private val _displayName = MutableStateFlow("")
    val displayName: StateFlow<String> = _displayName
    /**
     * Set true only after every identity field above has been written, so a true value means
     * nodeId, fingerprint, publicKeyB64 and displayName are all filled in.
     */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready

    /**
     * Two independent coroutines, so a slow identity initialization does not delay reacting to
     * Telegram auth changes.
     */
    init {
        viewModelScope.launch {
            // This suspends until the identity is loaded; the fields below are read afterwards,
            // which keeps them from being read half-initialized.
            graph.identityManager.initialize()
            _nodeId.value = graph.identityManager.nodeId
            _fingerprint.value = graph.identityManager.fingerprint
            // The raw public key bytes are encoded to text with Crypto.b64 so the UI can show or
            // share them as a string.
            _publicKeyB64.value = Crypto.b64(graph.identityManager.publicKey)
            _displayName.value = graph.identityManager.displayName
            _ready.value = true
            // Start online-mode chat once the node id is known.
            graph.remoteChatManager.start()
        }
        // React to Telegram auth transitions: once the account becomes
        // Ready, start bridging.
        viewModelScope.launch {
            // This collect never completes on its own, so the coroutine runs for the whole life of
            // the view model and reacts to every later state change, not just the first one.
            graph.telegramClient.state.collect { s ->
                TelegramStateCollector(this@AppViewModel).emit(s)
                if (s.status == TelegramStatus.READY) {
                    // first() reads the current bridge setting once per Ready emission; if the
                    // account leaves Ready and later returns, the setting is checked again and
                    // start may be called again.
                    if (graph.telegramSetup.isBridgeEnabled.first()) {
                        graph.bridgeManager.start()
                    }
                }
            }
        }
    }

    // ---- Mesh actions ----
    fun startMesh() = graph.meshManager.start()
    fun stopMesh() = graph.meshManager.stop()
    fun setAutoMesh(enabled: Boolean) = graph.meshManager.setAutoMesh(enabled)

    /**
     * Sends run in viewModelScope rather than blocking the caller; any send still running is
     * cancelled if the view model is cleared.
     */
    fun sendToPeer(peer: MeshPeer, text: String) {
        viewModelScope.launch { graph.bridgeManager.sendMeshMessage(peer, text) }
    }

    fun sendLobbyMessage(text: String) {
        viewModelScope.launch { graph.bridgeManager.sendLobbyMessage(text) }
    }

    fun sendSupportMessage(text: String) {
        viewModelScope.launch { graph.bridgeManager.sendSupportMessage(text) }
    }

    fun sendFile(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        viewModelScope.launch { graph.bridgeManager.sendFileMessage(peer, name, mime, data) }
    }

    fun sendLobbyFile(name: String, mime: String, data: ByteArray) {
        viewModelScope.launch { graph.bridgeManager.sendLobbyFile(name, mime, data) }
    }

    /** Sends a large file to a peer. */
    fun sendLargeFile(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        // Large-file sends go through a separate bridgeManager call from sendFile; the caller
        // picks which path to use.
        viewModelScope.launch { graph.bridgeManager.sendLargeFileMessage(peer, name, mime, data) }
    }

    /** Sends a large file to everyone in the lobby. */
    fun sendLargeLobbyFile(name: String, mime: String, data: ByteArray) {
        viewModelScope.launch { graph.bridgeManager.sendLargeLobbyFile(name, mime, data) }
    }

    fun sendFriendRequest(peer: MeshPeer) = graph.meshManager.sendFriendRequest(peer)
    fun acceptFriendRequest(req: FriendRequest) = graph.meshManager.acceptFriendRequest(req)
    fun declineFriendRequest(req: FriendRequest) = graph.meshManager.declineFriendRequest(req)

    /** Add a remote friend by UID. The result is passed to the callback. */
    fun addRemoteFriend(nodeId: String, onResult: (String) -> Unit) {
        // viewModelScope dispatches on the main thread, so onResult can update UI state directly
        // with the string returned by requestFriend.
        viewModelScope.launch {
            onResult(graph.remoteChatManager.requestFriend(nodeId))
        }
    }

    /** Add a friend by scanned QR payload. The result is passed to the callback. */
    fun addFriendByQr(payload: FriendPayload, onResult: (String) -> Unit) {
        viewModelScope.launch {
            // Only the payload's nodeId is used, so a QR add takes the same path as a manual UID
            // add.
            onResult(graph.remoteChatManager.requestFriend(payload.nodeId))
        }
    }

    /** Stores a nearby peer as a friend contact. */
    fun addFriend(id: String, name: String) {
        viewModelScope.launch {
            val known = graph.contactRepository.get(id)
            graph.contactRepository.upsert(
                (known ?: Contact(id, name, "", Transport.MESH, System.currentTimeMillis())).copy(isFriend = true)
            )
        }
    }

    /** Makes sure a nearby peer has a contact, so its conversation can be opened. */
    fun ensureDm(id: String, name: String) {
        viewModelScope.launch {
            if (graph.contactRepository.get(id) == null) {
                graph.contactRepository.upsert(Contact(id, name, "", Transport.MESH, System.currentTimeMillis()))
            }
        }
    }

    fun removeFriend(id: String) {
        // Deletes the contact by id; friends and contacts refresh through their repository flows,
        // not through any change made here.
        viewModelScope.launch { graph.contactRepository.delete(id) }
    }

    /** Accept/decline a remote (relay) friend request. */
    fun acceptRemoteFriend(fromId: String, accept: Boolean) {
        viewModelScope.launch { graph.remoteChatManager.acceptFriend(fromId, accept) }
    }

    /** Send an online-mode DM to a relay-known peer by UID. */
    fun sendRemoteDm(toNodeId: String, body: String) {
        viewModelScope.launch { graph.remoteChatManager.sendDm(toNodeId, body) }
    }

    /** Create an online-mode group with the given member UIDs. */
    fun createRemoteGroup(name: String, members: List<String>) {
        viewModelScope.launch { graph.remoteChatManager.createGroup(name, members) }
    }

    fun sendRemoteGroupMessage(groupId: String, body: String) {
        viewModelScope.launch { graph.remoteChatManager.sendGroupMessage(groupId, body) }
    }

    // ---- Bridge / gateway actions ----
    fun setGateway(enabled: Boolean, chatId: Long) = graph.bridgeManager.setGateway(enabled, chatId)

    fun selectGateway(peerId: String) = graph.meshManager.selectGateway(peerId)

    /** Collects diagnostics and uploads them; the result is passed to the callback. */
    fun uploadLogs(onResult: (String) -> Unit) {
        viewModelScope.launch {
            // Logs are gathered on the IO dispatcher by collectLogs, and the upload result string
            // is then passed to onResult on the main thread.
            onResult(graph.remoteChatManager.uploadLogs(collectLogs()))
        }
    }

    /**
     * Describes one release on one channel; rollbackApkUrl is optional and downloadUpdate falls
     * back to apkUrl when it is null.
     */
    data class UpdateInfo(
        val channel: String,
        val versionName: String,
        val versionCode: Int,
        val apkUrl: String,
        val notes: String,
        val size: Long,
        val rollbackApkUrl: String? = null,
    )

    /** Checks for updates; the callback receives the results of two release channels. */
    fun checkUpdate(onResult: (UpdateInfo?, UpdateInfo?) -> Unit) {
        viewModelScope.launch {
            // The updater returns a pair that is split into stable and beta; either may be null,
            // and both are passed to the callback together.
            val (stable, beta) = AppUpdater.checkUpdates()
            onResult(stable, beta)
        }
    }

    /**
     * percent is null when there is no meaningful progress to show, for example after a failure;
     * the default instance, with empty channel and status, means no download has started.
     */
    data class DownloadState(val channel: String = "", val status: String = "", val percent: Int? = null)
    internal val _download = MutableStateFlow(DownloadState())
    val download: StateFlow<DownloadState> = _download

    /** Download the selected APK with progress, then hand it to the package installer. */
    fun downloadUpdate(info: UpdateInfo, rollback: Boolean = false) {
        viewModelScope.launch {
            // Progress is reset to 0 and the channel is recorded before the URL is chosen, so the
            // UI knows which channel is downloading from the first moment.
            _download.value = DownloadState(info.channel, "downloading", 0)
            // Example: with rollback true and rollbackApkUrl null, the regular apkUrl is
            // downloaded; rollback false always uses apkUrl.
            val selectedUrl = if (rollback) info.rollbackApkUrl ?: info.apkUrl else info.apkUrl
            try {
                // The download runs on the IO dispatcher; each progress callback copies the
                // current state, so channel and the "downloading" status stay as they are and only
                // percent changes.
                val file: File = withContext(Dispatchers.IO) {
                    AppUpdater.download(graph.appContext, selectedUrl) { percent ->
                        _download.value = _download.value.copy(percent = percent)
                    }
                }
                // Install runs only after the download has returned a file; an exception from
                // either step goes to the catch below.
                AppUpdater.install(graph.appContext, file)
            } catch (e: Throwable) {
                // The channel is kept but percent is cleared, so the UI can show which channel
                // failed without a stale progress value.
                _download.value = _download.value.copy(status = "download_failed", percent = null)
            }
        }
    }

    /**
     * Builds one JSON snapshot from the current values of several flows; each .value is read
     * separately, so the snapshot is not atomic across flows.
     */
    private suspend fun collectLogs(): org.json.JSONObject = withContext(Dispatchers.IO) {
        val m = graph.meshManager
        org.json.JSONObject().apply {
            put("app", "APIIN")
            put("version", "0.14.22")
            put("versionCode", 137)
            // The node id is cut to its first 16 characters and peer ids to 12, so the report
            // holds shortened ids rather than full ones.
            put("nodeId", graph.identityManager.nodeId.take(16))
            put("model", android.os.Build.MODEL)
            put("manufacturer", android.os.Build.MANUFACTURER)
            put("android", "${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})")
            put("isHuawei", com.vellenix.android.core.DeviceInfo.isHuawei())
            put("timestamp", System.currentTimeMillis())
            put("autoMesh", m.autoMesh.value)
            put("uplink", graph.internetStatus.uplinkType())
            // Becomes an empty string when there is no Bluetooth Classic transport or it has no
            // local address.
            put("classicAddr", m.bluetoothClassic?.localAddress.orEmpty())
            put("diag", org.json.JSONArray(m.diag.value))
            put("peers", org.json.JSONArray(m.peers.value.map { p ->
                org.json.JSONObject().apply {
                    put("endpointId", p.peerId.take(12))
                    // endpointId and peerId are filled from the same peerId value.
                    put("peerId", p.peerId.take(12))
                    put("transports", org.json.JSONArray(p.capabilities.transports.toList()))
                    put("classicAddr", p.capabilities.classicAddr ?: "")
                    put("canHotspot", p.capabilities.canHotspot)
                    put("hasInternet", p.capabilities.hasInternet)
                }
            }))
            put("radios", org.json.JSONArray(m.radioTransports.value.map { r ->
                org.json.JSONObject().apply { put("id", r.id); put("ready", r.isReady) }
            }))
            put("gateways", org.json.JSONArray(m.gateways.value.map { g ->
                org.json.JSONObject().apply {
                    put("peerId", g.peerId.take(12)); put("uplink", g.uplink)
                    put("battery", g.battery); put("charging", g.charging); put("hops", g.hops)
                }
            }))
            put("topology", m.topologySnapshot())
            put("fileTransfers", org.json.JSONArray(m.fileTransferSnapshot()))
        }
    }

    // ---- Telegram login actions ----
    fun requestTelegramCode(phone: String) {
        viewModelScope.launch { graph.telegramClient.requestAuthCode(phone) }
    }

    fun submitTelegramCode(code: String) {
        viewModelScope.launch { graph.telegramClient.submitAuthCode(code) }
    }

    fun submitTelegramPassword(password: String) {
        viewModelScope.launch { graph.telegramClient.submitPassword(password) }
    }

    fun registerTelegramAccount(firstName: String, lastName: String) {
        viewModelScope.launch { graph.telegramClient.registerAccount(firstName, lastName) }
    }

    fun resendTelegramCode() {
        viewModelScope.launch { graph.telegramClient.resendCode() }
    }

    /** Fetch the user's dialogs into telegramDialogs. */
    fun loadTelegramDialogs() {
        viewModelScope.launch {
            // Suspends until getDialogs returns, then replaces the list in one write, so observers
            // never see a partly built list.
            _telegramDialogs.value = graph.telegramClient.getDialogs()
        }
    }

    /** Send a message directly to a Telegram chat. */
    fun sendTelegramChatMessage(chatId: Long, text: String) {
        viewModelScope.launch { graph.bridgeManager.sendTelegramMessage(chatId, text) }
    }

    /** Fetch a chat's recent messages. */
    fun loadTelegramHistory(chatId: Long) {
        viewModelScope.launch { graph.bridgeManager.loadTelegramHistory(chatId) }
    }

    /** Flush any queued mesh messages to Telegram. */
    fun flushPending() {
        viewModelScope.launch { graph.bridgeManager.flushPendingMesh() }
    }

    fun deleteMessage(id: Long) {
        viewModelScope.launch { graph.messageRepository.delete(id) }
    }

    fun clearConversation(conversationId: String) {
        viewModelScope.launch { graph.messageRepository.deleteConversation(conversationId) }
    }

    fun updateName(name: String) {
        viewModelScope.launch {
            graph.identityManager.updateDisplayName(name)
            // The name is read back from identityManager rather than taken from the argument, so
            // the published value matches whatever updateDisplayName actually stored.
            _displayName.value = graph.identityManager.displayName
        }
    }

    /**
     * Builds an AppViewModel from the shared graph whatever modelClass is requested, so this
     * factory should only be used to get AppViewModel instances.
     */
    class Factory(private val graph: AppGraph) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(graph) as T
    }
}
