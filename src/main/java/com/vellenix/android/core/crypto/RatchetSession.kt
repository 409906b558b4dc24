/*
 * Runs a pairwise Double Ratchet session that turns a static-key handshake into a fresh key for
 * every message. initiate or respond sets up the root key and the first chains. encrypt steps the
 * sending chain and builds a header that doubles as authenticated data. decrypt first tries the
 * cache of skipped keys; otherwise it ratchets when the peer's key changes, derives keys up to the
 * message number, and rolls all state back on any failure. encrypt, decrypt and exportState share
 * one lock, and state round-trips through RatchetState.
 */
package com.vellenix.android.core.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Double Ratchet (Signal) pairwise session — forward secrecy.
 *
 *   - initialSharedKey = HKDF(zerosSalt32, concat(dh(localEphPriv, peerEphOrStaticPub), dh(myStatic, peerStaticPub)), info="vellenix-ratchet-v1", 32)
 *   - kdfRk(rk, dhOut)   = HKDF(salt=rk, ikm=dhOut, info="vellenix-ratchet-v1", 64) -> [newRk, ck]
 *   - kdfCk(ck)          = (HMAC(ck,0x02) new CK, HMAC(ck,0x01) message key)
 *   - header             = {dh (raw), pn, n}; AAD = dh ‖ u32BE(pn) ‖ u32BE(n)
 *   - encrypt            = encryptWithAad(msgKey, AAD)
 *   - decrypt            = skip-key cache → else DH-ratchet on dh change → decryptWithAad(msgKey, AAD)
 *   - MAX_SKIP=100; the responder starts with dhr=null and no chain keys
 */
class RatchetSession {

    private var dhs: DhKeyPair? = null          // our current ratchet DH pair
    private var dhr: ByteArray? = null          // their current ratchet pub
    private var rk: ByteArray? = null           // root key
    private var cks: ByteArray? = null          // our sending chain key
    private var ckr: ByteArray? = null          // their receiving chain key
    /**
     * ns and nr count messages on the current sending and receiving chains; pn holds the previous
     * sending chain's length, copied from ns at each DH ratchet.
     */
    private var ns = 0
    private var nr = 0
    private var pn = 0
    /**
     * Entries are added only by skipMessageKeys and removed when a cached key decrypts
     * successfully.
     */
    private val skipped = HashMap<String, ByteArray>()   // "skipKey" -> mk
    /**
     * Only encrypt, decrypt and exportState take this lock; initiate, respond and fromState write
     * state without it.
     */
    private val lock = Any()

    // ── create / restore ──────────────────────────────────────────────────────

    /** Initiator: has the peer's static pub. */
    fun initiate(myStatic: DhKeyPair, peerStaticPub: ByteArray) {
        val initialEph = Crypto.generateKeyPair()   // initiator first ratchet key
        // Both DH inputs here use the peer's static key: dh1 pairs it with the fresh ephemeral,
        // dh2 with our static key.
        val sk = initialSharedKey(myStatic, peerStaticPub, localEphPriv = initialEph.privateKey, peerEphOrStaticPub = peerStaticPub)
        dhs = initialEph
        dhr = peerStaticPub
        // The second DH gives the initiator a sending chain at once, while ckr stays null until
        // the responder's reply forces a DH ratchet.
        val (newRk, newCks) = kdfRk(sk, Crypto.dh(dhs!!.privateKey, dhr!!))
        rk = newRk
        cks = newCks
        ckr = null
        ns = 0; nr = 0; pn = 0
    }

    /** Responder: receives the initiator's first ephemeral pub. */
    fun respond(myStatic: DhKeyPair, peerStaticPub: ByteArray, peerEphPub: ByteArray) {
        // dh(myStatic, peerEph) mirrors the initiator's dh(eph, peerStatic), and dh2 mirrors
        // likewise, so both sides reach the same sk.
        val sk = initialSharedKey(myStatic, peerStaticPub, localEphPriv = myStatic.privateKey, peerEphOrStaticPub = peerEphPub)
        // The static pair becomes the first ratchet pair, matching the dhr the initiator set; cks
        // stays null, so encrypt needs a successful decrypt first.
        dhs = myStatic
        dhr = null
        rk = sk
        cks = null
        ckr = null
        ns = 0; nr = 0; pn = 0
    }

    // ── encrypt / decrypt ─────────────────────────────────────────────────────

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * The header carries ns before the increment, so the first message on a chain has n=0, the
     * next n=1.
     */
    fun encrypt(plaintext: ByteArray): Pair<RatchetHeader, EncryptedPacket> = synchronized(lock) {
        val (nextCks, mk) = kdfCk(cks!!)
        cks = nextCks
        val header = RatchetHeader(dh = dhs!!.publicKey, pn = pn, n = ns)
        ns += 1
        header to Crypto.encryptWithAad(plaintext, mk, headerAad(header))
    }

    @Throws(
        CryptoException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(header: RatchetHeader, packet: EncryptedPacket): ByteArray = synchronized(lock) {
        // 1. cached skipped (out-of-order) keys — each one is used only once
        val cacheKey = skipKey(header.dh, header.n)
        // The key is removed only after decryption succeeds, so a failed attempt leaves the cached
        // entry usable.
        skipped[cacheKey]?.let { mk ->
            val plaintext = Crypto.decryptWithAad(packet, mk, headerAad(header))
            skipped.remove(cacheKey)
            return@synchronized plaintext
        }
        // state is only kept once the message has been authenticated
        val savedDhs = dhs
        val savedDhr = dhr
        val savedRk = rk
        val savedCks = cks
        val savedCkr = ckr
        val savedNs = ns
        val savedNr = nr
        val savedPn = pn
        val savedSkipped = HashMap(skipped)
        try {
            // 2. new ratchet key on peer → rotate
            if (!dhr.contentEquals(header.dh)) {
                // Keys left on the old receiving chain up to header.pn are cached before dhRatchet
                // replaces that chain.
                skipMessageKeys(header.pn)
                dhRatchet(header)
            }
            // 3. derive msgkey for in-chain position
            skipMessageKeys(header.n)
            val (nextCkr, mk) = kdfCk(ckr!!)
            ckr = nextCkr
            nr += 1
            return@synchronized Crypto.decryptWithAad(packet, mk, headerAad(header))
        } catch (e: Exception) {
            dhs = savedDhs
            dhr = savedDhr
            rk = savedRk
            cks = savedCks
            ckr = savedCkr
            ns = savedNs
            nr = savedNr
            pn = savedPn
            skipped.clear()
            skipped.putAll(savedSkipped)
            throw e
        }
    }

    // ── persistence ───────────────────────────────────────────────────────────

    fun exportState(): RatchetState = synchronized(lock) {
        // dhs must be non-null, so initiate, respond or fromState has to run first.
        RatchetState(
            dhsPriv = Crypto.b64(dhs!!.privateKey),
            dhsPub = Crypto.b64(dhs!!.publicKey),
            dhr = dhr?.let { Crypto.b64(it) },
            rk = rk?.let { Crypto.b64(it) },
            cks = cks?.let { Crypto.b64(it) },
            ckr = ckr?.let { Crypto.b64(it) },
            ns = ns, nr = nr, pn = pn,
            skipped = skipped.mapValues { Crypto.b64(it.value) },
        )
    }

    // ── internals ─────────────────────────────────────────────────────────────

    private fun initialSharedKey(
        myStatic: DhKeyPair, peerStaticPub: ByteArray,
        localEphPriv: ByteArray, peerEphOrStaticPub: ByteArray,
    ): ByteArray {
        val dh1 = Crypto.dh(localEphPriv, peerEphOrStaticPub)
        val dh2 = Crypto.dh(myStatic.privateKey, peerStaticPub)
        return Crypto.hkdf(ByteArray(32), Crypto.concat(dh1, dh2), INFO_INIT, 32)
    }

    /**
     * Two root-key steps: old dhs with the new dhr yields the receiving chain, then a fresh pair
     * yields the sending chain whose public key the next header carries.
     */
    private fun dhRatchet(header: RatchetHeader) {
        pn = ns
        ns = 0
        nr = 0
        dhr = header.dh
        val (newRk, newCkr) = kdfRk(rk!!, Crypto.dh(dhs!!.privateKey, dhr!!))
        rk = newRk; ckr = newCkr
        dhs = Crypto.generateKeyPair()
        val next = kdfRk(rk!!, Crypto.dh(dhs!!.privateKey, dhr!!))
        rk = next.first; cks = next.second
    }

    private fun skipMessageKeys(until: Int) {
        // The limit is checked before the ckr test: with nr=0, until=100 passes but until=101
        // throws.
        if (nr + MAX_SKIP < until) throw CryptoException("too many skipped messages")
        if (ckr == null) return
        while (nr < until) {
            val (nextCkr, mk) = kdfCk(ckr!!)
            ckr = nextCkr
            skipped[skipKey(dhr!!, nr)] = mk
            nr += 1
        }
    }

    /**
     * With pn=1 and n=258, the AAD is dh followed by 00 00 00 01 00 00 01 02.
     */
    private fun headerAad(header: RatchetHeader): ByteArray =
        Crypto.concat(header.dh, intToBytes(header.pn), intToBytes(header.n))

    // Big-endian 32-bit encoding
    private fun intToBytes(i: Int): ByteArray =
        byteArrayOf((i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(), i.toByte())

    companion object {
        private val INFO_INIT = "vellenix-ratchet-v1".toByteArray(Charsets.UTF_8)
        private val CK_SEED_MK = byteArrayOf(0x01)
        private val CK_SEED_CK = byteArrayOf(0x02)
        private const val MAX_SKIP = 100

        // The message number is scoped to the sender's ratchet key, so equal numbers on different
        // chains never collide.
        private fun skipKey(dh: ByteArray, n: Int): String = "${Crypto.b64(dh)}:$n"

        private fun kdfRk(rk: ByteArray, dhOut: ByteArray): Pair<ByteArray, ByteArray> {
            // The 64-byte HKDF output splits into a new root key (first 32 bytes) and a chain key
            // (last 32).
            val derived = Crypto.hkdf(rk, dhOut, INFO_INIT, 64)
            return derived.copyOfRange(0, 32) to derived.copyOfRange(32, 64)
        }

        private fun kdfCk(ck: ByteArray): Pair<ByteArray, ByteArray> {
            // Both values are HMAC-SHA256 of the same chain key, differing only in the one-byte
            // input.
            val mk = Crypto.hmacSha256(ck, CK_SEED_MK)
            val nextCk = Crypto.hmacSha256(ck, CK_SEED_CK)
            return nextCk to mk
        }

        // Builds on a fresh instance, so no other thread can see it until it is returned.
        fun fromState(state: RatchetState): RatchetSession = RatchetSession().apply {
            dhs = DhKeyPair(Crypto.fromB64(state.dhsPriv), Crypto.fromB64(state.dhsPub))
            dhr = state.dhr?.let { Crypto.fromB64(it) }
            rk = state.rk?.let { Crypto.fromB64(it) }
            cks = state.cks?.let { Crypto.fromB64(it) }
            ckr = state.ckr?.let { Crypto.fromB64(it) }
            ns = state.ns; nr = state.nr; pn = state.pn
            for ((k, v) in state.skipped) skipped[k] = Crypto.fromB64(v)
        }
    }
}
