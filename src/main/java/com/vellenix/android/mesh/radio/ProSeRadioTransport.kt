/*
 * Plugs a ProSe PC5 byte stream into the shared stream transport under the id "prose", adding no
 * behavior.
 */
package com.vellenix.android.mesh.radio

/**
 * 4G/5G ProSe PC5 直连电台传输，所有收发走注入的 [RadioByteStream]。
 */
class ProSeRadioTransport(stream: RadioByteStream) :
    StreamRadioTransport(id = ID, displayName = DISPLAY_NAME, stream = stream) {
    companion object { const val ID = "prose"; const val DISPLAY_NAME = "4G/5G ProSe (PC5)" }
}
