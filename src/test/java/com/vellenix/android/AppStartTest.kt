/*
 * Starts MainActivity under Robolectric with native graphics, then runs pending main-looper work
 * so the compositions settle. It then collects every text in each Compose semantics tree under the
 * decor view and requires the chats title among them. Finally it draws the decor view into a
 * bitmap and writes it as a PNG. composeRoots finds the Compose roots in the view tree, and texts
 * walks each root's semantics nodes.
 */
package com.vellenix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.vellenix.android.ui.MainActivity
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher does: the real VelleNixApp and its AppGraph, then MainActivity, and
 * checks that the first screen is the chats list. The drawn screen is written to
 * target/screenshots/start.png (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun appStartsOnTheChatsScreen() {
        // setup() drives the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The application's graph must already hold a mesh manager once the activity is up.
        assertNotNull((activity.application as VelleNixApp).graph.meshManager)
        // Runs queued main-thread work, such as the first composition, before the tree is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // The unmerged tree is used so that each Text node reports its own text.
        val texts = composeRoots(root).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
        assertTrue("chats title in $texts", activity.getString(R.string.nav_chats) in texts)

        // The bitmap matches the decor view's laid-out size. createBitmap rejects a width or
        // height of zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. mkdirs creates the folder when it is
        // missing.
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
        // Takes the activity down after the checks.
        controller.pause().stop().destroy()
    }

    /**
     * Depth-first search. A ViewRootForTest is returned as is, and its children are not searched
     * further.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects the node's own texts before its children's, depth first.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
