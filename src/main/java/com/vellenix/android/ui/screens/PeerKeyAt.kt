/*
 * Adapts a per-peer key function so callers can look peers up by list index.
 */
package com.vellenix.android.ui.screens

import com.vellenix.android.mesh.MeshPeer

/** Maps a list index to the key of the peer at that position. */
internal class PeerKeyAt(private val key: (MeshPeer) -> Any, private val items: List<MeshPeer>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
