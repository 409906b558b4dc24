/*
 * Robolectric tests for the Room-backed message, contact and group repositories, plus an upgrade
 * of a hand-built version 3 database file to version 7. JUnit creates a new DataTest instance for
 * each test, so every test gets its own in-memory database through the field initialisers, and
 * tearDown closes it. The migration test builds its own on-disk database instead and closes it
 * itself.
 */
package com.vellenix.android.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.vellenix.android.core.model.ChatGroup
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.db.AppDatabase
import com.vellenix.android.data.db.SessionEntity
import com.vellenix.android.data.repository.ChatGroupRepository
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * An in-memory database holds nothing between tests, so each test starts with empty tables.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val messages = MessageRepository(db.messageDao())
    private val contacts = ContactRepository(db.contactDao())

    @After fun tearDown() = db.close()

    /**
     * Builds an outgoing mesh message from "me"; expireAt 0 and msgId null are the defaults that
     * the tests vary.
     */
    private fun msg(conv: String, body: String, ts: Long, status: MessageStatus = MessageStatus.SENT, expireAt: Long = 0, msgId: String? = null) =
        ChatMessage(msgId = msgId, conversationId = conv, senderId = "me", body = body, timestamp = ts,
            direction = Direction.OUTGOING, transport = Transport.MESH, status = status, expireAt = expireAt)

    @Test
    fun messagesListedPerConversationExpiredRemovedConversationDeleted() = runBlocking {
        // Saved before "first" but with a later timestamp, so the expected order [first, second]
        // shows that listing follows timestamp, not insertion order.
        messages.save(msg("bob", "second", 20))
        // The value returned by save identifies the row and is passed to updateStatus below.
        val first = messages.save(msg("bob", "first", 10, MessageStatus.PENDING, msgId = "e2e-1"))
        messages.save(msg("eve", "old", 5, expireAt = 100))
        messages.save(msg("eve", "fresh", 6, expireAt = 1_000))
        assertEquals(listOf("first", "second"), messages.forConversation("bob").first().map { it.body })
        assertTrue(messages.existsByMsgId("e2e-1"))
        // Only "first" has status PENDING, so it is the only message pending returns.
        assertEquals(listOf("first"), messages.pending().map { it.body })
        messages.updateStatus(first, MessageStatus.DELIVERED)
        assertEquals(MessageStatus.DELIVERED, messages.forConversation("bob").first()[0].status)
        assertTrue(messages.pending().isEmpty())

        // With now = 500, "old" (expireAt 100) is removed and "fresh" (1000) stays; bob's messages
        // have expireAt 0 and are not removed either, which is why the count is 1.
        assertEquals(1, messages.deleteExpired(now = 500))
        assertEquals(listOf("fresh"), messages.forConversation("eve").first().map { it.body })
        messages.deleteConversation("bob")
        // After bob's conversation is gone, eve's "fresh" is the only message left in all.
        assertEquals(listOf("fresh"), messages.all().first().map { it.body })
    }

    @Test
    fun contactsAndGroupsStored() = runBlocking {
        contacts.upsert(Contact("b", "Zed", "pubB", Transport.REMOTE, 1))
        contacts.upsert(Contact("a", "Amy", "pubA", Transport.MESH, 2, isFriend = true))
        // Amy was inserted after Zed but comes first, so all is ordered by display name.
        assertEquals(listOf("Amy", "Zed"), contacts.all().first().map { it.displayName })
        assertEquals(listOf("a"), contacts.friends().first().map { it.id })
        contacts.setFriend("b", true)
        assertTrue(contacts.isFriend("b"))
        contacts.delete("a")
        // A deleted contact reads as not a friend rather than failing.
        assertFalse(contacts.isFriend("a"))
        assertEquals(listOf("b"), contacts.all().first().map { it.id })

        val groups = ChatGroupRepository(db.chatGroupDao())
        groups.upsert(ChatGroup("g1", "team", listOf("a", "b")))
        // Member ids come back as the same list, in the same order.
        assertEquals(listOf("a", "b"), groups.get("g1")?.memberIds)
        assertEquals(listOf("team"), groups.all().first().map { it.name })
        // An unknown group id gives null.
        assertNull(groups.get("nope"))
    }

    @Test
    fun version3DatabaseMigratesToVersion7() = runBlocking {
        // Any file left by an earlier run is deleted, so the CREATE TABLE statements below do not
        // hit existing tables.
        val file = context.getDatabasePath("v3.db").also { it.parentFile?.mkdirs(); it.delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // This old schema has no expireAt or msgId on messages, no isFriend on contacts, and
            // no session or group tables; the migrations must add all of them.
            execSQL("CREATE TABLE `identity` (`id` INTEGER NOT NULL, `privateKeyB64` TEXT NOT NULL, `publicKeyB64` TEXT NOT NULL, `displayName` TEXT NOT NULL, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `contacts` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `publicKeyB64` TEXT NOT NULL, `transport` TEXT NOT NULL, `lastSeen` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `body` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `direction` TEXT NOT NULL, `transport` TEXT NOT NULL, `status` TEXT NOT NULL)")
            execSQL("INSERT INTO contacts VALUES ('p1', 'Pat', 'pk', 'MESH', 7)")
            execSQL("INSERT INTO messages (conversationId, senderId, body, timestamp, direction, transport, status) VALUES ('p1', 'p1', 'kept', 3, 'INCOMING', 'MESH', 'DELIVERED')")
            // Setting user_version to 3 makes Room run the chain from 3 up to the current version
            // when it opens the file.
            version = 3
            close()
        }
        val migrated = Room.databaseBuilder(context, AppDatabase::class.java, "v3.db")
            .addMigrations(AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6, AppDatabase.MIGRATION_6_7)
            .build()
        try {
            // single() fails unless the migrated row survived exactly once.
            val m = MessageRepository(migrated.messageDao()).forConversation("p1").first().single()
            assertEquals("kept", m.body)
            // Migrated rows must get expireAt 0, no msgId and a non-friend contact, matching the
            // values the older schema never stored.
            assertEquals(0L, m.expireAt)
            assertNull(m.msgId)
            assertFalse(ContactRepository(migrated.contactDao()).isFriend("p1"))
            // Writing a session and a group proves that the migrations created those tables.
            migrated.sessionDao().upsert(SessionEntity("p1", "{}", 1))
            assertEquals(1, migrated.sessionDao().all().size)
            ChatGroupRepository(migrated.chatGroupDao()).upsert(ChatGroup("g", "n", emptyList()))
            assertEquals(7, migrated.openHelper.readableDatabase.version)
        } finally {
            // Closed in finally, so the file is released even when an assertion fails.
            migrated.close()
        }
    }
}
