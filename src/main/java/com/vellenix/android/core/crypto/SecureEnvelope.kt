/*
 * The JSON form of one ratchet-encrypted message between two identities: the sender's static
 * public key, the message id, the ratchet header (dh, pn, n) and the AES-GCM packet (iv, ct),
 * the same field names the mesh uses for its encrypted frames.
 */
package com.vellenix.android.core.crypto

import org.json.JSONObject

class SecureEnvelope(
    val srcPub: String,
    val msgId: String,
    val dh: String,
    val pn: Int,
    val n: Int,
    val iv: String,
    val ct: String,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("srcPub", srcPub)
        put("msgId", msgId)
        put("dh", dh)
        put("pn", pn)
        put("n", n)
        put("iv", iv)
        put("ct", ct)
    }

    companion object {
        fun encrypt(session: RatchetSession, srcPub: ByteArray, msgId: String, body: ByteArray): SecureEnvelope {
            val (header, packet) = session.encrypt(body)
            return SecureEnvelope(
                Crypto.b64(srcPub), msgId, Crypto.b64(header.dh), header.pn, header.n,
                Crypto.b64(packet.iv), Crypto.b64(packet.ciphertext),
            )
        }

        fun decrypt(session: RatchetSession, envelope: SecureEnvelope): ByteArray =
            session.decrypt(
                RatchetHeader(Crypto.fromB64(envelope.dh), envelope.pn, envelope.n),
                EncryptedPacket(Crypto.fromB64(envelope.iv), Crypto.fromB64(envelope.ct)),
            )

        /** Null when a field is missing. */
        fun fromJson(json: JSONObject): SecureEnvelope? = try {
            SecureEnvelope(
                json.getString("srcPub"), json.optString("msgId"), json.getString("dh"),
                json.getInt("pn"), json.getInt("n"), json.getString("iv"), json.getString("ct"),
            )
        } catch (_: org.json.JSONException) {
            null
        }
    }
}
