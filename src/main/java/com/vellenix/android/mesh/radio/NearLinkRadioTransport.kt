/*
 * Plugs a NearLink byte stream into the shared stream transport under the id "nearlink", adding no
 * behavior.
 */
package com.vellenix.android.mesh.radio

/**
 * NearLink (SLE) 电台传输，所有收发走注入的 [RadioByteStream]。
 */
class NearLinkRadioTransport(stream: RadioByteStream) :
    StreamRadioTransport(id = ID, displayName = DISPLAY_NAME, stream = stream) {
    companion object {
        const val ID = "nearlink"
        const val DISPLAY_NAME = "NearLink (SLE)"
    }
}
