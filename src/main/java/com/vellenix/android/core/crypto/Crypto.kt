/*
 * The primitives the ratchet, the identity and the file transfer use: X25519 key pairs and DH on
 * raw 32-byte keys, HKDF and HMAC over SHA-256, AES-256-GCM with a random 12-byte IV, base64 and
 * SHA-256 hex. Everything runs on the JDK's own providers.
 */
package com.vellenix.android.core.crypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** An X25519 key pair as raw 32-byte scalar and u-coordinate. */
class DhKeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

/** AES-GCM output: the IV and the ciphertext with its tag appended. */
class EncryptedPacket(val iv: ByteArray, val ciphertext: ByteArray)

class CryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)

object Crypto {
    private const val KEY_SIZE = 32
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()
    /** DER headers of an X25519 PKCS#8 private key and X.509 public key (OID 1.3.101.110). */
    private val PKCS8_PREFIX = byteArrayOf(0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20)
    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

    fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    fun fromB64(text: String): ByteArray = Base64.getDecoder().decode(text)

    /** Raw keys are read from and wrapped into the standard encodings, so any provider's XDH works. */
    fun generateKeyPair(): DhKeyPair {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        return DhKeyPair(
            pair.private.encoded.copyOfRange(PKCS8_PREFIX.size, PKCS8_PREFIX.size + KEY_SIZE),
            pair.public.encoded.let { it.copyOfRange(it.size - KEY_SIZE, it.size) },
        )
    }

    /** X25519 shared secret of our raw private key and their raw public key. */
    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        if (privateKey.size != KEY_SIZE || publicKey.size != KEY_SIZE) throw CryptoException("bad X25519 key size")
        val factory = KeyFactory.getInstance("XDH")
        val priv = factory.generatePrivate(PKCS8EncodedKeySpec(concat(PKCS8_PREFIX, privateKey)))
        val pub = factory.generatePublic(X509EncodedKeySpec(concat(X509_PREFIX, publicKey)))
        return KeyAgreement.getInstance("XDH").run {
            init(priv)
            doPhase(pub, true)
            generateSecret()
        }
    }

    /** HKDF-SHA256 (RFC 5869): extract with salt, expand with info to length bytes. */
    fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray = ByteArray(0), length: Int = KEY_SIZE): ByteArray {
        val prk = hmacSha256(if (salt.isEmpty()) ByteArray(KEY_SIZE) else salt, ikm)
        val out = ByteArray(length)
        var block = ByteArray(0)
        var pos = 0
        var counter = 1
        while (pos < length) {
            block = hmacSha256(prk, concat(block, info, byteArrayOf(counter.toByte())))
            val take = minOf(block.size, length - pos)
            System.arraycopy(block, 0, out, pos, take)
            pos += take
            counter++
        }
        return out
    }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    fun encrypt(plaintext: ByteArray, key: ByteArray): EncryptedPacket = encryptWithAad(plaintext, key, ByteArray(0))

    fun decrypt(packet: EncryptedPacket, key: ByteArray): ByteArray = decryptWithAad(packet, key, ByteArray(0))

    fun encryptWithAad(plaintext: ByteArray, key: ByteArray, aad: ByteArray): EncryptedPacket {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad)
        return EncryptedPacket(iv, cipher.doFinal(plaintext))
    }

    /** Throws CryptoException when the key, the AAD or the packet does not authenticate. */
    fun decryptWithAad(packet: EncryptedPacket, key: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, packet.iv))
        cipher.updateAAD(aad)
        return try {
            cipher.doFinal(packet.ciphertext)
        } catch (e: BadPaddingException) {
            throw CryptoException("authentication failed", e)
        }
    }

    fun concat(vararg parts: ByteArray): ByteArray {
        val out = ByteArray(parts.sumOf { it.size })
        var pos = 0
        for (p in parts) {
            System.arraycopy(p, 0, out, pos, p.size)
            pos += p.size
        }
        return out
    }

    fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
}
