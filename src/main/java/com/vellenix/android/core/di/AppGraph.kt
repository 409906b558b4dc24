/*
 * Creates every long-lived service of the app once and wires them together. All of them share the
 * application context. Kotlin runs property initializers in the order they are written, so each
 * service can use the ones declared above it: the database, then the repositories, then the
 * managers built on them. The init block comes last. Only after every object exists does it attach
 * the mesh transports, set the updater host and start the bridge, internet bridge and notifier.
 * The relay and update hosts are read once from the "settings" preferences, falling back to fixed
 * defaults, so a changed setting only takes effect when a new graph is built.
 */
package com.vellenix.android.core.di

import android.content.Context
import androidx.room.Room
import com.vellenix.android.bridge.BridgeManager
import com.vellenix.android.bridge.InternetBridge
import com.vellenix.android.chat.RemoteChatClient
import com.vellenix.android.core.AppUpdater
import com.vellenix.android.chat.RemoteChatManager
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.data.db.AppDatabase
import com.vellenix.android.data.repository.ChatGroupRepository
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.MeshManager
import com.vellenix.android.mesh.bluetooth.BluetoothClassicTransport
import com.vellenix.android.mesh.wifi.LanTransport
import com.vellenix.android.mesh.wifi.WifiAwareTransport
import com.vellenix.android.mesh.wifi.WifiHotspotTransport
import com.vellenix.android.mesh.wifi.WifiP2pTransport
import com.vellenix.android.net.InternetStatus
import com.vellenix.android.notify.MessageNotifier
import com.vellenix.android.telegram.TelegramClient
import com.vellenix.android.telegram.TelegramClientProvider
import com.vellenix.android.telegram.TelegramSetup

class AppGraph(context: Context) {
    val appContext: Context = context.applicationContext

    // If the database cannot be opened, it is deleted and built again from scratch.
    val database: AppDatabase = try {
        // If building throws a RuntimeException, the "vellenix.db" file is deleted and a second
        // build is attempted. An exception from that second build propagates out of the
        // constructor.
        buildDatabase(context)
    } catch (e: RuntimeException) {
        context.applicationContext.deleteDatabase("vellenix.db")
        buildDatabase(context)
    }

    /**
     * Explicit migrations cover schema versions 3 through 7. A database on any version without a
     * migration path is rebuilt by Room's destructive fallback, which drops its existing data.
     */
    private fun buildDatabase(context: Context): AppDatabase =
        Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "vellenix.db")
            .addMigrations(
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
                AppDatabase.MIGRATION_5_6,
                AppDatabase.MIGRATION_6_7,
            )
            .fallbackToDestructiveMigration()
            .build()

    // The relay host is a setting, so a run can point it at a server on this machine.
    val relayUrl: String = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("relay_url", null) ?: "https://relay-host.example"

    // The update host is a setting too, read from the same preferences.
    val updateUrl: String = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("update_url", null) ?: "https://updates.example"

    /**
     * Takes the database itself rather than a DAO, unlike the repositories below.
     */
    val identityManager: IdentityManager = IdentityManager(context.applicationContext, database)
    val messageRepository: MessageRepository = MessageRepository(database.messageDao())
    val contactRepository: ContactRepository = ContactRepository(database.contactDao())
    val chatGroupRepository: ChatGroupRepository = ChatGroupRepository(database.chatGroupDao())
    /**
     * The Telegram client and the remote chat client both receive the same relayUrl, read once
     * above.
     */
    val telegramClient: TelegramClient =
        TelegramClientProvider.create(context.applicationContext, relayUrl)
    val telegramSetup: TelegramSetup = TelegramSetup(context.applicationContext)
    /**
     * Created without transports; the Wi-Fi and Bluetooth transports declared below are attached
     * to it in init.
     */
    val meshManager: MeshManager =
        MeshManager(
            context = context.applicationContext,
            identity = identityManager,
            contactRepository = contactRepository,
            messageRepository = messageRepository,
            sessionDao = database.sessionDao(),
        )
    val wifiHotspot: WifiHotspotTransport = WifiHotspotTransport(context.applicationContext)
    val wifiP2p: WifiP2pTransport = WifiP2pTransport(context.applicationContext)
    val lan: LanTransport = LanTransport(context.applicationContext)
    val wifiAware: WifiAwareTransport = WifiAwareTransport(context.applicationContext)
    val bluetoothClassic: BluetoothClassicTransport = BluetoothClassicTransport(context.applicationContext)
    val internetStatus: InternetStatus = InternetStatus(context.applicationContext)
    /**
     * Holds references to both the mesh manager and the internet status; its start call comes in
     * init, after the transports are attached.
     */
    val internetBridge: InternetBridge = InternetBridge(meshManager, internetStatus)
    val remoteChatClient: RemoteChatClient =
        RemoteChatClient(context.applicationContext, relayUrl)
    /**
     * Shares the same sessionDao instance source as the mesh manager, through
     * database.sessionDao().
     */
    val remoteChatManager: RemoteChatManager =
        RemoteChatManager(
            identityManager = identityManager,
            contactRepository = contactRepository,
            messageRepository = messageRepository,
            chatGroupRepository = chatGroupRepository,
            remoteClient = remoteChatClient,
            sessionDao = database.sessionDao(),
        )
    /**
     * Connects the message repository to three outlets: Telegram, the mesh and remote chat. It
     * must be built after all three of them exist.
     */
    val bridgeManager: BridgeManager =
        BridgeManager(
            messageRepository = messageRepository,
            telegramClient = telegramClient,
            meshManager = meshManager,
            remoteChatManager = remoteChatManager,
        )
    val messageNotifier: MessageNotifier =
        MessageNotifier(context.applicationContext, messageRepository, contactRepository)

    init {
        // Sets a shared field on AppUpdater, so the most recently constructed graph determines the
        // update host.
        AppUpdater.updateUrl = updateUrl
        meshManager.attachWifiHotspot(wifiHotspot)
        meshManager.attachWifiP2p(wifiP2p)
        meshManager.attachLan(lan)
        meshManager.attachWifiAware(wifiAware)
        meshManager.attachBluetoothClassic(bluetoothClassic)
        // Passing a lambda means the mesh manager asks internetStatus for the current uplink on
        // every call, rather than storing one value.
        meshManager.uplinkType = { internetStatus.uplinkType() }
        // Starting happens only after all five transports and the uplink lambda are in place on
        // the mesh manager.
        bridgeManager.start()
        internetBridge.start()
        messageNotifier.start()
    }
}
