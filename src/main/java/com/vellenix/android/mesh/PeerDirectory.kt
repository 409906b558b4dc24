/*
 * Keeps a concurrent index of remote mesh nodes: which physical endpoint belongs to which node ID,
 * every endpoint a node has, when each node was last seen, and the latest MeshPeer per node.
 * bindEndpoint and upsert fill these maps, and lookups read them directly. removeEndpoint drops a
 * node once its last endpoint is gone, while removeNode and clear drop entries outright. Empty IDs
 * and the local node, read from selfNodeId on each call, are ignored on write. Each map is
 * concurrent on its own, but updates spanning several maps take no shared lock, so a reader can
 * briefly see one map changed before another.
 */
package com.vellenix.android.mesh

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * transport 補助索引: 物理 endpointId と nodeId の双方向対応, 最終確認時刻, nodeId→[MeshPeer].
 *
 * ノードの endpoint が全て外れた時点で、そのノードは索引から除去される.
 */
class PeerDirectory(
    private val selfNodeId: () -> String,
) {
    private val byNode = ConcurrentHashMap<String, MeshPeer>()

    /** endpoint → node */
    private val endpointToNode = ConcurrentHashMap<String, String>()

    /** node の全 endpoint */
    private val nodeEndpoints = ConcurrentHashMap<String, MutableSet<String>>()

    /** 最終確認時刻 */
    private val lastSeen = ConcurrentHashMap<String, Long>()

    /** endpoint ↔ node の対応を記録 (空 ID と self は対象外) */
    fun bindEndpoint(endpointId: String, nodeId: String) {
        if (endpointId.isEmpty() || nodeId.isEmpty() || nodeId == selfNodeId()) return
        endpointToNode[endpointId] = nodeId
        // The set is a concurrent key set, so binding the same endpoint twice leaves a single
        // entry.
        nodeEndpoints.getOrPut(nodeId) { ConcurrentHashMap.newKeySet() }.add(endpointId)
    }

    /**
     * Peer を索引へ登録/更新する。
     * 空の表示名は既存値で補完し、ケイパビリティが [PeerCapabilities.EMPTY] なら既存値を維持する。
     */
    fun upsert(peer: MeshPeer, endpointId: String?, now: Long) {
        if (peer.peerId.isEmpty() || peer.peerId == selfNodeId()) return
        if (endpointId != null) bindEndpoint(endpointId, peer.peerId)
        val existing = byNode[peer.peerId]
        // Only display name and capabilities are merged; every other field keeps the stored value.
        // Example: stored name "A", incoming name "" gives "A", and incoming
        // PeerCapabilities.EMPTY keeps the stored capabilities.
        byNode[peer.peerId] = if (existing != null) {
            existing.copy(
                displayName = peer.displayName.ifEmpty { existing.displayName },
                capabilities = if (peer.capabilities != PeerCapabilities.EMPTY) peer.capabilities else existing.capabilities,
            )
        } else {
            peer
        }
        // The timestamp is refreshed even when no endpointId is given.
        lastSeen[peer.peerId] = now
    }

    fun nodeForEndpoint(endpointId: String): String? = endpointToNode[endpointId]

    fun peer(nodeId: String): MeshPeer? = byNode[nodeId]

    /** 登録済み Peer の一覧 */
    fun all(): List<MeshPeer> = byNode.values.toList()

    fun containsNode(nodeId: String): Boolean = byNode.containsKey(nodeId)

    fun endpointsOf(nodeId: String): Set<String> = nodeEndpoints[nodeId] ?: emptySet()

    /** node の主送信先 endpoint = MAC 形式を優先、無ければ先頭、それも無ければ nodeId */
    fun primaryEndpoint(nodeId: String): String {
        val eps = nodeEndpoints[nodeId] ?: emptySet()
        // Example: endpoints {"n1", "AA:BB:CC:DD:EE:FF"} give the MAC-shaped one, and no endpoints
        // give the nodeId itself. Set order is not defined, so "first" among several candidates is
        // arbitrary.
        return eps.firstOrNull { isMac(it) } ?: eps.firstOrNull() ?: nodeId
    }

    fun touch(nodeId: String, now: Long) {
        if (nodeId.isNotEmpty() && nodeId != selfNodeId()) lastSeen[nodeId] = now
    }

    /**
     * Unknown nodes report 0.
     */
    fun lastSeenOf(nodeId: String): Long = lastSeen[nodeId] ?: 0L

    fun nodeIds(): Set<String> = byNode.keys.toSet()

    /**
     * 単一 endpoint の切断処理。そのノードの endpoint が全て無くなったらノード自体も除去し、その nodeId を返す。
     * endpoint が残っている、または未登録の endpoint なら null。
     */
    fun removeEndpoint(endpointId: String): String? {
        val node = endpointToNode.remove(endpointId) ?: return null
        nodeEndpoints[node]?.remove(endpointId)
        // Example: with endpoints e1 and e2, removing e1 returns null and keeps the node; removing
        // e2 then clears all four maps and returns the node ID.
        if (!nodeEndpoints[node].isNullOrEmpty()) return null
        nodeEndpoints.remove(node)
        byNode.remove(node)
        lastSeen.remove(node)
        return node
    }

    fun removeNode(nodeId: String) {
        byNode.remove(nodeId)
        // Every endpoint bound to the node is unmapped too, so nodeForEndpoint no longer resolves
        // them.
        nodeEndpoints.remove(nodeId)?.forEach { endpointToNode.remove(it) }
        lastSeen.remove(nodeId)
    }

    fun clear() {
        byNode.clear()
        endpointToNode.clear()
        nodeEndpoints.clear()
        lastSeen.clear()
    }

    /** フレームの送出元端末IDを peerId / src / gwId の順で抽出する */
    fun nodeFromFrame(json: JSONObject): String? = when {
        // The first key present decides: an empty "peerId" returns null without falling through to
        // "src" or "gwId".
        json.has("peerId") -> json.optString("peerId").takeIf { it.isNotEmpty() }
        json.has("src") -> json.optString("src").takeIf { it.isNotEmpty() }
        json.has("gwId") -> json.optString("gwId").takeIf { it.isNotEmpty() }
        else -> null
    }

    // コロンがちょうど 5 個なら MAC アドレス形式とみなす
    private fun isMac(id: String): Boolean = id.count { it == ':' } == 5
}
