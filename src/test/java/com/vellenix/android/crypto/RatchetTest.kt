/*
 * Tests RatchetSession and SecureEnvelope between two identities, the storage of skipped keys, and
 * fixed values for the crypto primitives. identity() builds an in-memory database and an
 * initialized IdentityManager. The initiator calls initiate with its own key pair and the peer's
 * public key. The responder can call respond only after the first message, because it needs the
 * sender's public key and the dh value from that message's header.
 */
package com.vellenix.android.crypto

import android.content.Context
import androidx.room.Room
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.CryptoException
import com.vellenix.android.core.crypto.EncryptedPacket
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.crypto.RatchetHeader
import com.vellenix.android.core.crypto.RatchetSession
import com.vellenix.android.core.crypto.SecureEnvelope
import com.vellenix.android.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Direct messages between two stored identities over the Double Ratchet. */
@RunWith(RobolectricTestRunner::class)
class RatchetTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun identity(): Pair<AppDatabase, IdentityManager> {
        // Main-thread queries are allowed because the tests run the database calls on the test
        // thread through runBlocking.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        return db to IdentityManager(context, db).also { runBlocking { it.initialize() } }
    }

    @Test
    fun directMessageDecryptsOnTheOtherSideAndTamperingIsRefused() = runBlocking {
        val (aDb, a) = identity()
        // Each call builds its own database, so the two identities differ.
        val (_, b) = identity()
        assertNotEquals(a.nodeId, b.nodeId)
        // The identity survives a reload from the same database.
        assertEquals(a.nodeId, IdentityManager(context, aDb).also { it.initialize() }.nodeId)

        // Only A's session exists yet; B's is built from the first envelope.
        val aSession = RatchetSession().apply { initiate(a.keyPair(), b.publicKey) }
        val env = SecureEnvelope.encrypt(aSession, a.publicKey, "m1", "hello".toByteArray())
        // The JSON round trip checks that the envelope survives its wire form.
        val wire = SecureEnvelope.fromJson(env.toJson())!!
        val bSession = RatchetSession().apply {
            respond(b.keyPair(), Crypto.fromB64(wire.srcPub), Crypto.fromB64(wire.dh))
        }
        assertEquals("hello", String(SecureEnvelope.decrypt(bSession, wire)))

        // Reply over the session the first message opened, then A continues after a ratchet step.
        val reply = SecureEnvelope.encrypt(bSession, b.publicKey, "m2", "hi A".toByteArray())
        // A decrypts the reply with the same session object it used to send.
        assertEquals("hi A", String(SecureEnvelope.decrypt(aSession, reply)))
        // encrypt returns the header and the encrypted packet as a pair.
        val (h3, p3) = aSession.encrypt("third".toByteArray())

        // A flipped ciphertext bit or a changed header is refused, and the session stays usable.
        val bad = p3.ciphertext.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertThrows(CryptoException::class.java) { bSession.decrypt(h3, EncryptedPacket(p3.iv, bad)) }
        // Only the header's counter changes; the packet is the original.
        assertThrows(CryptoException::class.java) { bSession.decrypt(h3.copy(n = h3.n + 1), p3) }
        // The two refused attempts must leave B's state unchanged, or this valid message would
        // fail.
        assertEquals("third", String(bSession.decrypt(h3, p3)))
    }

    @Test
    fun outOfOrderMessagesAndRestoredStateDecrypt() {
        val a = Crypto.generateKeyPair()
        val b = Crypto.generateKeyPair()
        val aSession = RatchetSession().apply { initiate(a, b.publicKey) }
        // Three messages sent on A's first chain before any reply.
        val m = (0..2).map { aSession.encrypt("m$it".toByteArray()) }
        // B responds using the dh value from m0's header.
        val bSession = RatchetSession().apply { respond(b, a.publicKey, m[0].first.dh) }
        // Decrypting m2 first leaves the keys for m0 and m1 skipped and stored.
        assertEquals("m2", String(bSession.decrypt(m[2].first, m[2].second)))
        // A skipped key is kept across export/restore and used only once.
        val restored = RatchetSession.fromState(bSession.exportState())
        assertEquals("m0", String(restored.decrypt(m[0].first, m[0].second)))
        // The second use of m0's key must be refused.
        assertThrows(CryptoException::class.java) { restored.decrypt(m[0].first, m[0].second) }
        assertEquals("m1", String(restored.decrypt(m[1].first, m[1].second)))
        // More than MAX_SKIP (100) missing messages on a chain are refused.
        assertThrows(CryptoException::class.java) {
            // A header with 200 as its last field on the same dh value is refused.
            restored.decrypt(RatchetHeader(m[0].first.dh, 0, 200), m[0].second)
        }
    }

    @Test
    fun primitivesMatchKnownValues() {
        // RFC 5869 test case 1 and RFC 7748 section 6.1.
        val okm = Crypto.hkdf(hex("000102030405060708090a0b0c"), hex("0b".repeat(22)), hex("f0f1f2f3f4f5f6f7f8f9"), 42)
        assertArrayEquals(hex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"), okm)
        // The shared secret from fixed inputs must match the expected bytes exactly.
        val shared = Crypto.dh(
            hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"),
            hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f"),
        )
        assertArrayEquals(hex("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"), shared)
        // sha256Hex returns lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Crypto.sha256Hex("abc".toByteArray()))
        val key = ByteArray(32) { it.toByte() }
        // A packet bound to one AAD must not open under another.
        val packet = Crypto.encryptWithAad("x".toByteArray(), key, "aad".toByteArray())
        assertThrows(CryptoException::class.java) { Crypto.decryptWithAad(packet, key, "other".toByteArray()) }
        // Input of the wrong length must raise CryptoException, not another error type.
        assertThrows(CryptoException::class.java) { Crypto.dh(ByteArray(31), ByteArray(32)) }
    }

    /**
     * Reads two characters per byte; values above 127 wrap, for example "f0" is 240 and becomes
     * -16. A trailing odd character is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
