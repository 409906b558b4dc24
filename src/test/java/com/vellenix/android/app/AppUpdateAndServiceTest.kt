/*
 * Tests the update check, download and install, the message notifications, and the mesh foreground
 * service under Robolectric. The update tests first publish builds on UpdateServerStub, then call
 * graphOn, which writes update_url to the "settings" preferences and builds an AppGraph; only
 * after that is AppUpdater called. The notification and service tests use the app's own graph. The
 * server is stopped after every test.
 */
package com.vellenix.android.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.vellenix.android.VelleNixApp
import com.vellenix.android.core.AppUpdater
import com.vellenix.android.core.di.AppGraph
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.service.MeshForegroundService
import com.vellenix.stubs.UpdateServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Update check/download/install against the local update stand-in, message notifications, and the mesh service. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateAndServiceTest {
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh server.
     */
    private val server = UpdateServerStub()
    private val app = RuntimeEnvironment.getApplication() as VelleNixApp

    @After
    fun tearDown() = server.stop()

    /** Points the "update_url" setting at the stand-in and builds the graph as the app does. */
    private fun graphOn(url: String): AppGraph {
        // commit() writes synchronously, so the URL is stored before AppGraph is built.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("update_url", url).commit()
        return AppGraph(app)
    }

    @Test
    fun updateCheckReportsNewerAndSameVersionPerChannel() = runBlocking {
        val installed = app.packageManager.getPackageInfo(app.packageName, 0)
        // A 10-byte payload is published so that the reported size can be checked as 10.
        server.publish("stable", "0.15.0", installed.longVersionCode.toInt() + 1, ByteArray(10), "fixes")
        server.publish("beta", installed.versionName!!, installed.longVersionCode.toInt(), ByteArray(5))
        graphOn(server.url)

        // checkUpdates returns the stable entry first and the beta entry second.
        val (stable, beta) = AppUpdater.checkUpdates()
        assertEquals("0.15.0", stable!!.versionName)
        assertTrue(stable.versionCode > installed.longVersionCode)
        assertEquals("fixes", stable.notes)
        assertEquals(10L, stable.size)
        assertEquals(installed.longVersionCode.toInt(), beta!!.versionCode)
        assertEquals(installed.versionName, beta.versionName)
    }

    @Test
    fun updateCheckGivesNullForMissingChannelAndUnreachableServer() = runBlocking {
        // Only stable is published, so beta must come back null.
        server.publish("stable", "0.15.0", 200, ByteArray(1))
        graphOn(server.url)
        val (stable, beta) = AppUpdater.checkUpdates()
        assertNotNull(stable)
        assertNull(beta)

        // Once the server is unreachable, the check returns two nulls instead of throwing.
        server.stop()
        assertEquals(null to null, AppUpdater.checkUpdates())
    }

    @Test
    fun downloadReportsProgressAndInstallIsHandedToThePackageInstaller() = runBlocking {
        // 300,000 bytes repeating every 251 values, so a misplaced chunk fails the byte comparison
        // and the size yields several progress steps.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        server.publish("stable", "0.15.0", 200, apk)
        graphOn(server.url)
        val info = AppUpdater.checkUpdates().first!!

        val progress = ArrayList<Int>()
        // Each progress callback appends a percentage.
        val file = AppUpdater.download(app, info.apkUrl) { progress += it }
        assertArrayEquals(apk, file.readBytes())
        // At least two steps are reported, in non-decreasing order, ending at 100.
        assertTrue("several steps: $progress", progress.size > 1)
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())

        // install must start an ACTION_VIEW for the APK MIME type with a content URI and a read
        // grant; Robolectric records the started activity.
        AppUpdater.install(app, file)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("content", started.data!!.scheme)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun downloadOfMissingFileFails() {
        graphOn(server.url)
        try {
            AppUpdater.download(app, "/apk/stable/1.apk") { }
            fail("expected an error for HTTP 404")
        } catch (e: java.io.IOException) {
        }
    }

    @Test
    fun receivedMessageRaisesNotificationButSentOneDoesNot() = runBlocking {
        val graph = app.graph
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The contact is stored first so the notification title can come from its display name.
        graph.contactRepository.upsert(Contact("peer-1", "Alice", "pk", Transport.MESH, 0L))
        fun msg(direction: Direction, body: String) = ChatMessage(
            conversationId = "peer-1", senderId = "peer-1", body = body, timestamp = System.currentTimeMillis(),
            direction = direction, transport = Transport.MESH, status = MessageStatus.DELIVERED,
        )
        graph.messageRepository.save(msg(Direction.OUTGOING, "sent by me"))
        Thread.sleep(500) // the notifier takes what is stored at its first look as already seen
        graph.messageRepository.save(msg(Direction.INCOMING, "hello there"))

        // Polls every 50 ms for up to 5 s. The extra 200 ms then gives a second, unwanted
        // notification time to appear before counting.
        val deadline = System.currentTimeMillis() + 5_000
        while (nm.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        Thread.sleep(200)
        val shown = nm.allNotifications
        assertEquals(1, shown.size)
        val extras = shown[0].extras
        // The title is the contact's display name and the text is the message body.
        assertEquals("Alice", extras.getCharSequence("android.title").toString())
        assertEquals("hello there", extras.getCharSequence("android.text").toString())
        // The tap intent must carry the conversation id extra.
        val open = shadowOf(shown[0].contentIntent).savedIntent
        assertEquals("peer-1", open.getStringExtra("apiin.conversationId"))
    }

    @Test
    fun serviceRunsInForegroundAndStartsTheMesh() {
        MeshForegroundService.start(app)
        assertEquals(MeshForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val service = Robolectric.buildService(MeshForegroundService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(app.graph.meshManager.isRunning)
    }
}
