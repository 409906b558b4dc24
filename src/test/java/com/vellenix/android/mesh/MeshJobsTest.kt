/*
 * Runs two complete mesh nodes in one JVM, each with its own in-memory database, identity,
 * repositories and MeshManager, linked only by a pair of in-test radios. setUp cross-links the
 * radios, gives B a Wi-Fi uplink and an internet-request handler, starts both managers, registers
 * their radios and swaps hellos. Delivery happens on the radios' executor threads, so every check
 * polls with until instead of asserting at once. The second test puts the app's own graph
 * MeshManager in B's place and drives it as a gateway, with a local HTTP server standing in for
 * the internet.
 */
package com.vellenix.android.mesh

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import androidx.room.Room
import com.sun.net.httpserver.HttpServer
import com.vellenix.android.VelleNixApp
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.db.AppDatabase
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.radio.RadioTransport
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Two MeshManagers in one JVM, joined by a pair of in-test radios that hand each frame to the other side. */
@RunWith(RobolectricTestRunner::class)
class MeshJobsTest {
    /**
     * broadcast runs the peer's onData on this radio's single-thread executor, so frames arrive
     * off the sender's thread and in the order they were sent; with no peer set, the frame is
     * dropped.
     */
    private class PairRadio : RadioTransport {
        var other: PairRadio? = null
        private val exec = Executors.newSingleThreadExecutor()
        override val id = "pair"
        override val displayName = "pair"
        /**
         * Not ready until start is called.
         */
        override var isReady = false
        override var onData: ((ByteArray) -> Unit)? = null
        override fun start() { isReady = true }
        override fun stop() { isReady = false; exec.shutdownNow() }
        override fun broadcast(frame: ByteArray) { val o = other ?: return; exec.execute { o.onData?.invoke(frame) } }
    }

    /**
     * The identity is initialised before the MeshManager is built, so nodeId can be read from then
     * on.
     */
    private class Node(context: Context) {
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val identity = IdentityManager(context, db).also { runBlocking { it.initialize() } }
        val contacts = ContactRepository(db.contactDao())
        val messages = MessageRepository(db.messageDao())
        val mesh = MeshManager(context = context, identity = identity, contactRepository = contacts,
            messageRepository = messages, sessionDao = db.sessionDao())
        val radio = PairRadio()
        /**
         * A getter, so nodeId is read again on every use.
         */
        val id get() = identity.nodeId
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val a = Node(context)
    private val b = Node(context)

    @Before
    fun setUp() {
        a.radio.other = b.radio; b.radio.other = a.radio
        // Only B reports an uplink, which is why the test expects hasInternet to be true for B and
        // false for A.
        b.mesh.uplinkType = { "wifi" }
        // B answers an internet request with the request's url reversed, so the reply can be
        // traced back to the request.
        b.mesh.onInternetRequest = { req -> "answer:" + JSONObject(req).getString("url").reversed() }
        // Each manager is started before its radio is registered.
        for (n in listOf(a, b)) { n.mesh.start(); n.mesh.registerRadio(n.radio) }
        // Hellos go both ways so that each manager learns about the other before the tests begin
        // polling.
        sendHello(b.radio, b.mesh); sendHello(a.radio, a.mesh)
    }

    /** A side's own hello, as its LAN announce loop would send it, goes over its radio. */
    private fun sendHello(radio: PairRadio, mesh: MeshManager) {
        // Reflection on a private method by name: renaming buildLanHello makes setUp throw
        // NoSuchMethodException.
        val hello = MeshManager::class.java.getDeclaredMethod("buildLanHello").apply { isAccessible = true }
        radio.broadcast(hello.invoke(mesh) as ByteArray)
    }

    @After
    fun tearDown() {
        for (n in listOf(a, b)) { n.mesh.stop(); n.mesh.unregisterRadio(n.radio); n.db.close() }
    }

    /**
     * Polls check every 50 ms and throws an AssertionError labelled with what once the deadline
     * passes; the default deadline is 10 s.
     */
    private suspend fun until(what: String, ms: Long = 10_000, check: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) { if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what"); delay(50) }
    }

    /**
     * Waits until n lists other as a peer, then returns that peer entry.
     */
    private suspend fun peerOf(n: Node, other: Node): MeshPeer {
        until("peer ${other.id} seen") { n.mesh.peers.value.any { it.peerId == other.id } }
        return n.mesh.peers.value.first { it.peerId == other.id }
    }

    /**
     * Keeps only received messages, dropping n's own outgoing copies in the same conversation.
     */
    private suspend fun incoming(n: Node, conv: String) =
        n.messages.forConversation(conv).first().filter { it.direction == Direction.INCOMING }

    @Test
    fun peersBefriendMessageAndSendFiles() = runBlocking {
        val bSeen = peerOf(a, b)
        val aSeen = peerOf(b, a)
        assertTrue("ble" in bSeen.capabilities.transports)
        assertTrue(bSeen.capabilities.hasInternet)
        assertEquals("wifi", bSeen.capabilities.uplink)
        assertFalse(aSeen.capabilities.hasInternet)
        // A hello alone is enough for A to store B as a contact.
        until("contact stored from hello") { a.contacts.get(b.id) != null }

        // Friend request declined: only B's pending list changes.
        a.mesh.sendFriendRequest(bSeen)
        until("request at B") { b.mesh.friendRequests.value.any { it.peerId == a.id } }
        // single() also checks that the request was queued only once.
        b.mesh.declineFriendRequest(b.mesh.friendRequests.value.single())
        assertTrue(b.mesh.friendRequests.value.isEmpty())
        assertFalse(a.contacts.isFriend(b.id))
        // Asked again and accepted: both sides store the other as a friend.
        a.mesh.sendFriendRequest(bSeen)
        until("second request at B") { b.mesh.friendRequests.value.any { it.peerId == a.id } }
        b.mesh.acceptFriendRequest(b.mesh.friendRequests.value.single())
        until("friends both ways") { a.contacts.isFriend(b.id) && b.contacts.isFriend(a.id) }
        // Once the request is accepted, A no longer lists it as sent.
        assertTrue(b.id !in a.mesh.sentFriendRequests.value)

        // Direct message: stored in B's conversation with A, and A's copy marked delivered by B's ack.
        val rowId = a.messages.save(ChatMessage(conversationId = b.id, senderId = a.id, body = "hi B",
            timestamp = 1, direction = Direction.OUTGOING, transport = Transport.MESH, status = MessageStatus.SENT))
        // localMsgId ties B's ack back to A's saved row, which is what moves that row to
        // DELIVERED.
        a.mesh.sendMessage(bSeen, "hi B", localMsgId = rowId)
        until("message at B") { incoming(b, a.id).any { it.body == "hi B" } }
        // single() holds because A's conversation with B contains only this one message at this
        // point.
        until("delivered at A") { a.messages.forConversation(b.id).first().single().status == MessageStatus.DELIVERED }

        // Encrypted file to one peer, carried inside the message.
        val small = Random.nextBytes(20_000)
        // The attachment arrives as JSON holding the name and the bytes as Base64 without line
        // wraps.
        a.mesh.sendFile(bSeen, "s.bin", "application/octet-stream", small)
        until("file at B") { incoming(b, a.id).any { it.attachment != null } }
        val att = JSONObject(incoming(b, a.id).first { it.attachment != null }.attachment!!)
        assertEquals("s.bin", att.getString("name"))
        assertArrayEquals(small, Base64.decode(att.getString("data"), Base64.NO_WRAP))

        // Large file to the lobby: 512-byte chunks over the radio, reassembled and stored at B.
        val big = Random.nextBytes(50_000)
        // 50,000 bytes in 512-byte chunks is 98 chunks; B stores the result as a file and puts its
        // path in the attachment.
        a.mesh.broadcastLargeFileToLobby("big.bin", "application/octet-stream", big)
        until("lobby file at B") { incoming(b, "#lobby").any { it.attachment != null } }
        val path = JSONObject(incoming(b, "#lobby").first { it.attachment != null }.attachment!!).getString("path")
        assertArrayEquals(big, File(path).readBytes())
    }

    @Test
    fun appAnnouncesItselfAsGatewayWhileOnline() = runBlocking {
        // A local HTTP server whose answer is computed from the request body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val out = ex.requestBody.readBytes().reversedArray()
                ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.use { it.write(out) }
            }
            start()
        }
        // Uses the app's own object graph, so the gateway is the app's real MeshManager rather
        // than a Node.
        val graph = (context as VelleNixApp).graph
        graph.identityManager.initialize()  // as the app's view model does at start
        val gw = graph.meshManager
        try {
            // The app goes online over Wi-Fi before its mesh runs; the peer joins after that.
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            // Every registered network callback is told that network 1 has Wi-Fi with internet,
            // before gw starts.
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
            val gwRadio = PairRadio()
            // A's radio is re-pointed at the gateway; B's radio still points at A but B sends
            // nothing here.
            gwRadio.other = a.radio; a.radio.other = gwRadio
            gw.start(); gw.registerRadio(gwRadio)
            sendHello(gwRadio, gw); sendHello(a.radio, a.mesh)

            val appId = graph.identityManager.nodeId
            // A longer 25 s wait is used for the gateway listing.
            until("app listed as gateway", 25_000) { a.mesh.gateways.value.any { it.peerId == appId } }
            val listed = a.mesh.gateways.value.single { it.peerId == appId }
            assertEquals("wifi", listed.uplink)
            // Hops 0: the gateway is A's direct neighbour.
            assertEquals(0, listed.hops)
            // The gateway does not list itself as a gateway.
            assertTrue(gw.gateways.value.isEmpty())
            // A POST with body "mesh" travels from A to gw and on to the server, which returns
            // "hsem" as the body with code 200.
            val req = JSONObject().put("url", "http://127.0.0.1:${server.address.port}/").put("method", "POST").put("body", "mesh")
            val resp = JSONObject(a.mesh.requestInternet(listed, req.toString())!!)
            assertEquals(200, resp.getInt("code"))
            assertEquals("hsem", resp.getString("body"))
        } finally {
            // a and b are stopped by tearDown; gw and the server have to be stopped here.
            gw.stop(); server.stop(0)
        }
    }
}
