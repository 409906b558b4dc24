/*
 * Builds and parses friend links in the custom scheme, and renders any text as a QR bitmap.
 * friendUri and parseFriendUri are counterparts: the node ID, name and key are URL-encoded on the
 * way out and decoded by the query lookup on the way in.
 */
package com.vellenix.android.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder

object QrCodeUtil {
    const val SCHEME = "apiin"
    private const val HOST = "friend"

    /**
     * The node ID is encoded like the name and key: it is base64 and may hold '+', which the query
     * lookup would read as a space.
     */
    fun friendUri(nodeId: String, name: String, pubB64: String): String =
        "$SCHEME://$HOST?node=${URLEncoder.encode(nodeId, "UTF-8")}" +
            "&name=${URLEncoder.encode(name, "UTF-8")}" +
            "&pub=${URLEncoder.encode(pubB64, "UTF-8")}"

    fun inviteText(nodeId: String, name: String): String =
        "I'm $name on APIIN mesh. Add me with node ID: $nodeId — download https://download.example"

    fun parseFriendUri(raw: String): FriendPayload? {
        val uri = Uri.parse(raw.trim())
        if (uri.scheme != SCHEME || uri.host != HOST) return null
        val nodeId = uri.getQueryParameter("node")?.takeIf { it.isNotBlank() } ?: return null
        val displayName = uri.getQueryParameter("name")?.takeIf { it.isNotBlank() }
            ?: nodeId.take(12)
        val pubB64 = uri.getQueryParameter("pub").orEmpty()
        return FriendPayload(nodeId, displayName, pubB64)
    }

    fun encodeToBitmap(text: String, size: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // Margin 1 keeps the quiet zone at one module, so the code fills most of the size×size
        // square.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        // Fills the pixels row by row at index y*size+x, matching the stride of size passed to
        // setPixels.
        for (y in 0 until size) {
            val offset = y * size
            for (x in 0 until size) {
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bmp ->
            bmp.setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }
}
