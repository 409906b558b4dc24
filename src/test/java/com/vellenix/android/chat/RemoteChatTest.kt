/*
 * Runs relay chat between two nodes on one ChatRelayStub. Node A is the app's AppGraph, whose
 * relay_url is set in the preferences before the graph is built. Node B is wired by hand from an
 * in-memory database: its own identity, client, repositories and manager. setUp starts both nodes
 * and waits until both are online. Tests poll with waitUntil, and received() looks for an incoming
 * message in a repository.
 */
package com.vellenix.android.chat

import android.content.Context
import androidx.room.Room
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.di.AppGraph
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.data.db.AppDatabase
import com.vellenix.android.data.repository.ChatGroupRepository
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.log.FileLogger
import com.vellenix.stubs.ChatRelayStub
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Online relay chat between node A (the app's AppGraph) and node B (a second setup), over the local relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteChatTest {
    /**
     * Started at construction, so each test gets its own relay.
     */
    private val relay = ChatRelayStub().start()
    private lateinit var context: Context
    private lateinit var graph: AppGraph
    /**
     * These are getters, so they read the graph assigned in setUp.
     */
    private val a get() = graph.remoteChatManager
    private val aId get() = graph.identityManager.nodeId
    private lateinit var bDb: AppDatabase
    private lateinit var bIdentity: IdentityManager
    private lateinit var bClient: RemoteChatClient
    private lateinit var bMessages: MessageRepository
    private lateinit var bContacts: ContactRepository
    private lateinit var bGroups: ChatGroupRepository
    private lateinit var b: RemoteChatManager

    @Before
    fun setUp() = runBlocking {
        context = RuntimeEnvironment.getApplication()
        // Must be written before AppGraph is created for A to use this relay.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("relay_url", relay.url).commit()
        graph = AppGraph(context)
        bDb = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        bIdentity = IdentityManager(context, bDb)
        bClient = RemoteChatClient(context, relay.url)
        bMessages = MessageRepository(bDb.messageDao())
        bContacts = ContactRepository(bDb.contactDao())
        bGroups = ChatGroupRepository(bDb.chatGroupDao())
        // B's manager gets the same kinds of parts as A's, all backed by B's database.
        b = RemoteChatManager(bIdentity, bContacts, bMessages, bGroups, bClient, bDb.sessionDao())
        a.start()
        b.start()
        // Every test starts with both clients connected.
        waitUntil { a.online.value && b.online.value }
    }

    @After
    fun tearDown() {
        // runCatching covers tests that have already stopped the relay themselves.
        graph.remoteChatClient.stop()
        bClient.stop()
        runCatching { relay.stop() }
        bDb.close()
    }

    /**
     * Checks every 100 ms. withTimeout throws after 15 s, which fails the test.
     */
    private suspend fun waitUntil(check: suspend () -> Boolean) = withTimeout(15_000) {
        while (!check()) delay(100)
    }

    /**
     * first() takes the current message list once instead of following the flow.
     */
    private suspend fun received(repo: MessageRepository, conversationId: String, body: String) =
        repo.all().first().any {
            it.conversationId == conversationId && it.body == body && it.direction == Direction.INCOMING
        }

    @Test
    fun friendByIdAcceptedThenDmsBothWays() = runBlocking {
        // "ok" means the relay accepted the request.
        assertEquals("ok", a.requestFriend(bIdentity.nodeId))
        waitUntil { b.friendRequests.value.any { it.fromId == aId } }
        // Accepting clears B's request and marks A as a friend at once. A learns of it later
        // through the relay, hence the wait.
        b.acceptFriend(aId, true)
        assertTrue(b.friendRequests.value.isEmpty())
        assertTrue(bContacts.isFriend(aId))
        waitUntil { graph.contactRepository.isFriend(bIdentity.nodeId) }

        // A non-null result means the send went out; errorsReachTheCaller shows null on failure.
        assertNotNull(a.sendDm(bIdentity.nodeId, "hello B"))
        waitUntil { received(bMessages, aId, "hello B") }
        // B answers over the session A's message opened.
        assertNotNull(b.sendDm(aId, "hello A"))
        waitUntil { received(graph.messageRepository, bIdentity.nodeId, "hello A") }

        // A restarts before B answers again: its sending chain comes back from storage.
        assertNotNull(a.sendDm(bIdentity.nodeId, "before restart"))
        waitUntil { received(bMessages, aId, "before restart") }
        // A's client is stopped. The new manager reuses A's identity, repositories and session
        // storage with a fresh client, so the send after the restart needs the stored sessions.
        graph.remoteChatClient.stop()
        delay(500)
        val restarted = RemoteChatManager(
            graph.identityManager, graph.contactRepository, graph.messageRepository,
            graph.chatGroupRepository, RemoteChatClient(context, relay.url), graph.database.sessionDao(),
        )
        restarted.start()
        waitUntil { restarted.online.value }
        assertNotNull(restarted.sendDm(bIdentity.nodeId, "after restart"))
        waitUntil { received(bMessages, aId, "after restart") }
    }

    @Test
    fun restartedPollDeliversEachItemOnce() = runBlocking {
        // Counts the friend-request items B's client receives, across all polls.
        val friendRequests = java.util.concurrent.atomic.AtomicInteger()
        val handler = bClient.onInbox
        // Wraps the existing handler so B still processes each item.
        bClient.onInbox = { items -> friendRequests.addAndGet(items.count { it.kind == "friendreq" }); handler?.invoke(items) }
        // Restarting the client begins a new poll.
        bClient.stop()
        bClient.start(bIdentity.nodeId)
        assertEquals("ok", a.requestFriend(bIdentity.nodeId))
        waitUntil { friendRequests.get() > 0 }
        // Waits 4.5 s after the first arrival so that repeated polls would have re-delivered the
        // item; the count must stay at 1.
        delay(4_500)
        assertEquals(1, friendRequests.get())
    }

    @Test
    fun groupMessageReachesMember() = runBlocking {
        // A group with B as its member. B must store the message under the group id and learn the
        // group's name.
        val groupId = a.createGroup("team", listOf(bIdentity.nodeId))
        a.sendGroupMessage(groupId, "hi team")
        waitUntil { received(bMessages, groupId, "hi team") }
        assertEquals("team", bGroups.get(groupId)?.name)
    }

    @Test
    fun supportQuestionGetsReply() = runBlocking {
        // No waiting: the reply must already be stored in "#support" when this call returns, and
        // it must quote the question. The relay records A's node id as userId.
        graph.bridgeManager.sendSupportMessage("how do I pair?")
        val reply = graph.messageRepository.all().first()
            .single { it.conversationId == "#support" && it.direction == Direction.INCOMING }
        assertTrue(reply.body.contains("how do I pair?"))
        assertEquals(aId, relay.supportQuestions.single().getString("userId"))
    }

    @Test
    fun logUploadIsStoredByRelay() = runBlocking {
        // The log line is read back from the file, and the relay must keep it with a space before
        // it and a newline after it.
        val logger = FileLogger(context, "test").apply { log("radio up") }
        val text = java.io.File(logger.path()).readText()
        assertEquals("ok", a.uploadLogs(JSONObject().put("nodeId", aId).put("diag", text)))
        assertTrue(relay.uploadedLogs.single().getString("diag").contains(" radio up\n"))
    }

    @Test
    fun errorsReachTheCaller() = runBlocking {
        // Each refused request returns its own error code.
        assertEquals("not_found", a.requestFriend("nobody-here"))
        assertEquals("self", a.requestFriend(aId))
        assertEquals("empty", a.requestFriend("  "))
        // No key for an unknown peer: the DM is kept as failed.
        assertNull(a.sendDm("nobody-here", "lost"))
        assertEquals(MessageStatus.FAILED, graph.messageRepository.all().first().single { it.body == "lost" }.status)
        // With the relay gone, askSupport gives null and uploadLogs gives "network".
        relay.stop()
        assertNull(a.askSupport("anyone?"))
        assertEquals("network", a.uploadLogs(JSONObject()))
    }
}
