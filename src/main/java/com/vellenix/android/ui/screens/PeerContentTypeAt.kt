/*
 * Adapts a per-peer content-type function to lookup by index in a fixed peer list; null results
 * pass through unchanged.
 */
package com.vellenix.android.ui.screens

import com.vellenix.android.mesh.MeshPeer

/** Maps a list index to the content type of the peer at that position. */
internal class PeerContentTypeAt(private val contentType: (MeshPeer) -> Any?, private val items: List<MeshPeer>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
