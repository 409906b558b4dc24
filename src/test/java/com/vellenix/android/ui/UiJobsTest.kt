/*
 * Drives MainActivity's Compose UI under Robolectric the way a user would: it finds semantics
 * nodes by their visible text or content description and invokes their click and set-text actions.
 * setUp points "relay_url" and "update_url" at the chat relay and update server stubs. It then
 * swaps a fresh AppGraph into the application by reflection, and only after that builds the
 * activity, so the screens use that graph. Every action is followed by idle(), which advances the
 * main looper and forces layout so new text reaches the semantics tree. waitFor repeats idle()
 * until a text or condition appears, for up to 15 s.
 */
package com.vellenix.android.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import com.vellenix.android.R
import com.vellenix.android.VelleNixApp
import com.vellenix.android.chat.RemoteChatClient
import com.vellenix.android.core.LocaleManager
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.di.AppGraph
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.data.db.AppDatabase
import com.vellenix.stubs.ChatRelayStub
import com.vellenix.stubs.UpdateServerStub
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The screen jobs, driven through MainActivity's Compose tree as a user taps and types: the relay
 * and update settings point at the local stand-ins and the app's graph is built on them.
 */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    /**
     * Started at construction, so each test instance has its own relay on a new port.
     */
    private val relay = ChatRelayStub().start()
    private val updates = UpdateServerStub()
    private val app = RuntimeEnvironment.getApplication() as VelleNixApp
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("relay_url", relay.url).putString("update_url", updates.url).commit()
        // This must run before buildActivity, or the activity would pick up the graph built from
        // the old settings.
        VelleNixApp::class.java.getDeclaredField("graph").apply { isAccessible = true }.set(app, AppGraph(app))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // The chat client is stopped before the relay, so its requests no longer reach a server
        // that is going away.
        app.graph.remoteChatClient.stop()
        updates.stop()
        runCatching { relay.stop() }
    }

    @Test
    fun addFriendByLinkOpenChatAndSendMessage() = runBlocking {
        // Bob gets his own identity in a separate in-memory database, so his keys are apart from
        // the app user's.
        val bob = IdentityManager(app, Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()).apply { initialize() }
        val bobPub = Crypto.b64(bob.publicKey)
        // Registering Bob directly with the relay lets the app's lookup find his node id.
        RemoteChatClient(app, relay.url).register(bob.nodeId, bobPub, "Bob")

        waitFor("relay registration") { app.graph.remoteChatManager.online.value }
        click(s(R.string.new_chat))
        type(s(R.string.add_friend_hint), "nobody-here")
        click(s(R.string.add_friend))
        // The relay answers 404 not_found for an unknown node id, which the screen shows as this
        // result text.
        waitFor(app.getString(R.string.add_friend_result, "not_found"))

        // The link carries Bob's node id, name and public key, so adding him needs no lookup of an
        // unknown id.
        type(s(R.string.add_friend_hint), QrCodeUtil.friendUri(bob.nodeId, "Bob", bobPub))
        click(s(R.string.add_friend))
        waitFor(app.getString(R.string.add_friend_result, "ok"))
        click("Bob")
        type(s(R.string.message_hint), "hello bob")
        click(s(R.string.send))
        waitFor("hello bob")
        val sent = app.graph.messageRepository.all().first().single { it.body == "hello bob" }
        // A direct chat is filed under the peer's node id as its conversation id.
        assertEquals(bob.nodeId, sent.conversationId)
        assertEquals(MessageStatus.SENT, sent.status)
    }

    @Test
    fun editNameChangeLanguageAndCheckForUpdate() {
        val installed = app.packageManager.getPackageInfo(app.packageName, 0)
        // The version code is one above the installed one, so the published release counts as
        // newer.
        updates.publish("stable", "9.9.9", installed.longVersionCode.toInt() + 1, ByteArray(16))

        openFromDrawer(s(R.string.about))
        click(s(R.string.check_update))
        waitFor(app.getString(R.string.download_version, "9.9.9"))

        openFromDrawer(s(R.string.settings))
        type(s(R.string.display_name), "Alice")
        click(s(R.string.save))
        waitFor { app.graph.identityManager.displayName == "Alice" }
        click("ru")
        assertEquals("ru", LocaleManager.language(app))
    }

    private fun s(id: Int) = app.getString(id)

    private fun openFromDrawer(label: String) {
        click(s(R.string.menu))
        click(label)
    }

    /**
     * Searches the view tree for Compose roots and does not descend into a root once found.
     */
    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first over the unmerged tree, so text inside a merged button is still found on its own
     * node.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun nodes() = roots(controller.get().window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * Joins Text and ContentDescription; a node with neither gives an empty list.
     */
    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The nearest node at or above the one showing [label] that has [hasAction]. */
    private fun target(label: String, hasAction: (SemanticsNode) -> Boolean): SemanticsNode {
        var found: SemanticsNode? = null
        // Matching is by substring and the first node in depth-first order wins; for example,
        // "Bob" would also match "Bob B".
        waitFor("'$label'") { found = nodes().firstOrNull { n -> labels(n).any { it.contains(label) } }; found != null }
        var node = found!!
        // Labels usually sit on a child of the clickable node, so this walks up through the
        // parents and fails at the root.
        while (!hasAction(node)) node = node.parent ?: error("no action above '$label'")
        return node
    }

    private fun click(label: String) {
        target(label) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(label: String, text: String) {
        target(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun idle() {
        // Runs main-looper tasks due within 100 ms, forces layout so recomposed content is
        // measured, then runs any tasks that layout posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        roots(controller.get().window.decorView).forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(text: String) = waitFor("'$text'") { nodes().any { n -> labels(n).any { it.contains(text) } } }

    /**
     * Uses wall-clock time; sleeping 50 ms between tries lets background HTTP threads make
     * progress. On timeout, the error lists every label on screen.
     */
    private fun waitFor(what: String = "condition", check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (check()) return
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; screen: ${nodes().flatMap { labels(it) }}")
            Thread.sleep(50)
        }
    }
}
