/*
 * Loads the single stored identity row (id 1) or, on first run, creates and saves a new key pair
 * with the default display name. Call initialize before reading publicKey, nodeId, fingerprint or
 * keyPair, because the lateinit keys throw until it has run.
 */
package com.vellenix.android.core.crypto

import android.content.Context
import com.vellenix.android.data.db.AppDatabase
import com.vellenix.android.data.db.IdentityEntity
import java.security.MessageDigest

/** Persists the stable device identity in the local database. */
class IdentityManager(context: Context, private val db: AppDatabase) {
    private lateinit var privateKey: ByteArray
    lateinit var publicKey: ByteArray
        private set
    var displayName: String = "VelleNix User"
        private set

    /**
     * Takes the first 12 characters of the base64 public key.
     */
    val nodeId: String get() = Crypto.b64(publicKey).take(12)
    private var fingerprintCache: String? = null
    /**
     * The lowercase hex SHA-256 of the public key is computed on first read and then reused from
     * the cache.
     */
    val fingerprint: String get() = fingerprintCache ?: MessageDigest.getInstance("SHA-256").digest(publicKey).joinToString("") { "%02x".format(it) }.also { fingerprintCache = it }

    suspend fun initialize() {
        val existing = db.identityDao().get()
        if (existing != null) {
            privateKey = Crypto.fromB64(existing.privateKeyB64)
            publicKey = Crypto.fromB64(existing.publicKeyB64)
            displayName = existing.displayName
            return
        }
        val pair = Crypto.generateKeyPair()
        privateKey = pair.privateKey
        publicKey = pair.publicKey
        db.identityDao().upsert(IdentityEntity(1, Crypto.b64(privateKey), Crypto.b64(publicKey), displayName))
    }

    suspend fun updateDisplayName(name: String) {
        // A blank or whitespace-only name falls back to the default. The whole row is rewritten
        // with the loaded keys, so initialize must have run first.
        displayName = name.trim().ifEmpty { "VelleNix User" }
        db.identityDao().upsert(IdentityEntity(1, Crypto.b64(privateKey), Crypto.b64(publicKey), displayName))
    }

    fun keyPair(): DhKeyPair = DhKeyPair(privateKey, publicKey)
}
