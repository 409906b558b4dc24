/*
 * Drives the Telegram login, dialog, history, send and gateway paths of AppGraph against a
 * TelegramRelayStub on a loopback port. setUp starts the relay, seeds two accounts (only BOB has a
 * two-step password), and writes the relay URL under "relay_url" before AppGraph is built. Each
 * test calls the client or bridge manager, then checks the client's state flow, the message
 * repository or what the relay recorded.
 */
package com.vellenix.android.telegram

import android.content.Context
import com.vellenix.android.R
import com.vellenix.android.core.di.AppGraph
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.mesh.GatewayRequest
import com.vellenix.android.mesh.MeshManager
import com.vellenix.stubs.TelegramRelayStub
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Telegram jobs through AppGraph, against the local relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class TelegramBridgeTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh relay with empty state
     * and its own port.
     */
    private val relay = TelegramRelayStub()
    private lateinit var context: Context
    private lateinit var graph: AppGraph
    /**
     * A getter, so it reads graph only after setUp has initialised it.
     */
    private val tg get() = graph.telegramClient

    @Before
    fun setUp() {
        val url = relay.start()
        relay.addAccount(ANN, "Ann", "Lee")
        relay.addAccount(BOB, "Bob", password = "secret")
        context = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the URL is stored before AppGraph is constructed on the
        // next line.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("relay_url", url).commit()
        graph = AppGraph(context)
    }

    @After
    fun tearDown() = relay.stop()

    /**
     * The assertions read this right after a suspend call, so they rely on that call having
     * updated the state before it returned.
     */
    private fun status() = tg.state.value.status

    private suspend fun login(phone: String) {
        tg.requestAuthCode(phone)
        // codeFor gives the code the relay made on sendCode; the !! fails the test if the phone
        // was rejected and no code exists.
        tg.submitAuthCode(relay.codeFor(phone)!!)
    }

    /**
     * Polls every 50 ms and throws TimeoutCancellationException after 10 s.
     */
    private suspend fun waitUntil(check: suspend () -> Boolean) = withTimeout(10_000) {
        while (!check()) delay(50)
    }

    @Test
    fun loginWithCodeAndPasswordReachesReady() = runBlocking {
        tg.requestAuthCode(BOB)
        assertEquals(TelegramStatus.WAITING_CODE, status())
        tg.submitAuthCode(relay.codeFor(BOB)!!)
        assertEquals(TelegramStatus.WAITING_PASSWORD, status())
        tg.submitPassword("wrong")
        assertEquals(context.getString(R.string.tg_password_wrong), tg.state.value.error)
        assertEquals(TelegramStatus.WAITING_PASSWORD, status())
        tg.submitPassword("secret")
        assertEquals(TelegramStatus.READY, status())
        assertEquals("Bob", tg.state.value.accountName)
        assertTrue(tg.isOnline())
    }

    @Test
    fun wrongCodeShowsErrorAndRightCodeStillWorks() = runBlocking {
        tg.requestAuthCode(ANN)
        // Relay codes come from 10000..99999, so "00000" can never match and the relay answers
        // code_invalid.
        tg.submitAuthCode("00000")
        assertEquals(TelegramStatus.WAITING_CODE, status())
        assertEquals(context.getString(R.string.tg_code_wrong), tg.state.value.error)
        tg.submitAuthCode(relay.codeFor(ANN)!!)
        assertEquals(TelegramStatus.READY, status())
        // The name here joins first and last name ("Ann" + "Lee"), while Bob's empty last name
        // gave just "Bob".
        assertEquals("Ann Lee", tg.state.value.accountName)
        assertEquals("", tg.state.value.error)
    }

    @Test
    fun badPhoneAndNewNumberTakeTheirBranches() = runBlocking {
        // "12" fails the relay's check of 7 to 15 digits with an optional plus, so it answers
        // invalid_phone.
        tg.requestAuthCode("12")
        assertEquals(TelegramStatus.LOGGED_OUT, status())
        assertEquals(context.getString(R.string.tg_phone_invalid), tg.state.value.error)
        // A number with no account goes through registration, which reuses the code.
        login("+15550009999")
        assertEquals(TelegramStatus.REGISTRATION, status())
        tg.registerAccount("Cy", "")
        assertEquals(TelegramStatus.READY, status())
        assertEquals("Cy", tg.state.value.accountName)
    }

    @Test
    fun dialogsAreListed() = runBlocking {
        val news = relay.addChat(ANN, "News", "channel")
        relay.addChat(ANN, "Team", "group")
        // deliver raises the chat's unread count to 1, the last field expected below.
        relay.deliver(ANN, news, "headline")
        // No session token exists yet, so an empty list is expected rather than an exception.
        assertTrue(tg.getDialogs().isEmpty())
        login(ANN)
        val dialogs = tg.getDialogs()
        // The relay keeps chats in insertion order, so News comes before Team.
        assertEquals(listOf("News", "Team"), dialogs.map { it.title })
        // The relay sends chatId as a string, hence news.toString().
        assertEquals(TelegramDialog(news.toString(), "News", "channel", 1), dialogs[0])
    }

    @Test
    fun sentMessageShowsInHistory() = runBlocking {
        val chat = relay.addChat(ANN, "Dana")
        relay.deliver(ANN, chat, "hi there")
        login(ANN)
        // History of a chat with no local rows is pulled into the conversation.
        graph.bridgeManager.loadTelegramHistory(chat)
        val conv = "tg_$chat"
        // The poll may store the same arrival later; the history row comes first.
        assertEquals("hi there", graph.messageRepository.forConversation(conv).first().first().body)

        graph.bridgeManager.sendTelegramMessage(chat, "hello Dana")
        val row = graph.messageRepository.forConversation(conv).first().single { it.body == "hello Dana" }
        assertEquals(MessageStatus.SENT, row.status)
        assertEquals(Direction.OUTGOING, row.direction)
        val history = tg.getHistory(chat.toString(), 50)
        // In the relay's history, delivered messages have out=false and sent ones out=true, oldest
        // first.
        assertEquals(listOf("hi there" to false, "hello Dana" to true), history.map { it.text to it.out })
    }

    @Test
    fun gatewayModeForwardsMeshMessagesToTelegram() = runBlocking {
        val chat = relay.addChat(ANN, "Gateway")
        login(ANN)
        // No radio runs under Robolectric: the request is put where MeshManager puts a gateway
        // message decrypted from a peer.
        @Suppress("UNCHECKED_CAST")
        val arrivals = MeshManager::class.java.getDeclaredField("_gatewayRequests")
            .apply { isAccessible = true }.get(graph.meshManager) as MutableSharedFlow<GatewayRequest>
        // A SharedFlow hands a value only to subscribers present when it is emitted, unless it
        // replays, so the test waits for the bridge's collector to subscribe.
        waitUntil { arrivals.subscriptionCount.value > 0 }

        graph.bridgeManager.setGateway(true, chat)
        arrivals.emit(GatewayRequest("from the mesh", "peer-1"))
        // Forwarding runs in the collector, not in emit, so the test polls the relay until the
        // text arrives.
        waitUntil { relay.sentTexts(ANN, chat).isNotEmpty() }
        assertEquals(listOf("from the mesh"), relay.sentTexts(ANN, chat))
    }

    private companion object {
        /**
         * Both numbers pass the relay's phone pattern.
         */
        const val ANN = "+15550001111"
        const val BOB = "+15550002222"
    }
}
