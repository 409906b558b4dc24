/*
 * The primitives the ratchet, the identity and the file transfer use: X25519 key pairs and DH on
 * raw 32-byte keys, HKDF and HMAC over SHA-256, AES-256-GCM with a random 12-byte IV, base64 and
 * SHA-256 hex. Everything runs on the JDK's own providers.
 */
package com.vellenix.android.core.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.AEADBadTagException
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

    fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    fun fromB64(text: String): ByteArray = Base64.getDecoder().decode(text)

    fun generateKeyPair(): DhKeyPair {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val priv = (pair.private as XECPrivateKey).scalar.orElseThrow { CryptoException("no private scalar") }
        return DhKeyPair(priv, uToBytes((pair.public as XECPublicKey).u))
    }

    /** X25519 shared secret of our raw private key and their raw public key. */
    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        if (privateKey.size != KEY_SIZE || publicKey.size != KEY_SIZE) throw CryptoException("bad X25519 key size")
        val factory = KeyFactory.getInstance("XDH")
        val priv = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey))
        val pub = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, publicKey.reversedArray())))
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
        } catch (e: AEADBadTagException) {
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

    /** The u-coordinate as 32 little-endian bytes, the raw X25519 public key form. */
    private fun uToBytes(u: BigInteger): ByteArray {
        val be = u.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return be.reversedArray() + ByteArray(KEY_SIZE - be.size)
    }
}
