/*
 * Keeps one node's view of its neighborhood and picks relay neighbors from it. Neighbor and
 * channel changes flow through the upsert and remove methods into the neighbor map. Neighbors'
 * attested neighbor sets flow through updateTwoHop into a 2-hop coverage map. selectMpr reads both
 * maps and stores its result in the relay set. That set changes only when selectMpr runs again or
 * a removed neighbor is dropped from it, so callers must call selectMpr after topology changes to
 * refresh it.
 */
package com.vellenix.android.mesh.topology

/**
 * Partial picture of the mesh topology as seen from one node: the node itself,
 * its direct neighbors, and the neighbors' neighbors. From this it selects a
 * Multipoint Relay (MPR) subset of neighbors that together reach every known
 * 2-hop node.
 *
 * The MPR computation follows the OLSR approach in compact form: build the 2-hop
 * neighborhood from neighbor-of-neighbor attestations, then pick neighbors that
 * are the *sole* remaining coverer of some 2-hop node first, and fill the rest
 * greedily by coverage count.
 */
class TopologyTable(private val selfNodeId: String) {

    /**
     * Optional sink for topology log lines: neighbor add/delete, a newly attached
     * or removed transport channel, and each recomputed MPR set. Invoked
     * synchronously from whichever thread mutated the table.
     */
    @Volatile
    var onLog: ((String) -> Unit)? = null

    /** A directly connected neighbor. */
    data class Neighbor(
        val nodeId: String,
        /** The endpoint currently preferred for reaching this neighbor. */
        var primaryEndpoint: String,
        val endpoints: MutableSet<String> = mutableSetOf(),
        /** Latest known link quality to this neighbor. */
        var quality: LinkQuality = LinkQuality.ideal(),
        var lastSeen: Long = 0L,
    )

    /**
     * Keyed by node id. Insertion order matters: when two neighbors cover the same number of 2-hop
     * nodes, the one added earliest wins in Phase 2 of selectMpr.
     */
    private val neighbors = LinkedHashMap<String, Neighbor>()

    /**
     * The 2-hop neighborhood: 2-hop node id -> direct neighbors known to reach it.
     * Ids that are direct neighbors (or self) are not added as keys, so the 1-hop
     * and 2-hop sets stay disjoint as MPR selection requires.
     */
    private val twoHopCoverage = LinkedHashMap<String, MutableSet<String>>()

    /** The currently selected relay set. */
    private val mpr = LinkedHashSet<String>()

    /**
     * Adds/refreshes a neighbor. Returns true if this is a brand-new neighbor or
     * a new channel to an existing one.
     */
    fun upsertNeighbor(
        nodeId: String,
        endpointId: String,
        quality: LinkQuality,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        /**
         * The local node is never stored as its own neighbor, and nothing is logged for it.
         */
        if (nodeId == selfNodeId) return false
        val existing = neighbors[nodeId]
        if (existing == null) {
            // A first contact makes the given endpoint both the primary and the only channel.
            neighbors[nodeId] = Neighbor(nodeId, endpointId, mutableSetOf(endpointId), quality, now)
            // A former 2-hop node that is now direct leaves the 2-hop set, keeping the two disjoint.
            twoHopCoverage.remove(nodeId)
            onLog?.invoke("topo neighbor-add $nodeId via=$endpointId")
            return true
        }
        /**
         * Set.add returns false for an endpoint already known. Quality and lastSeen are refreshed
         * either way, and primaryEndpoint is never changed here.
         */
        val newChannel = existing.endpoints.add(endpointId)
        existing.quality = quality
        existing.lastSeen = now
        if (newChannel) onLog?.invoke("topo neighbor-channel $nodeId +$endpointId")
        return newChannel
    }

    /**
     * Removes a neighbor (transport disconnect). Also drops it as a 2-hop coverer
     * and from the MPR set. Returns true if it was present.
     */
    fun removeNeighbor(nodeId: String): Boolean {
        val removed = neighbors.remove(nodeId) != null
        if (removed) {
            // First strip the gone neighbor from every coverer set, then drop 2-hop entries left
            // with no coverer, so selectMpr never targets a node nobody reaches.
            twoHopCoverage.values.forEach { it.remove(nodeId) }
            twoHopCoverage.entries.removeAll { it.value.isEmpty() }
            mpr.remove(nodeId)
            onLog?.invoke("topo neighbor-del $nodeId")
        }
        return removed
    }

    /**
     * Removes one transport channel. If it was the neighbor's only channel the
     * neighbor itself is removed; otherwise the primary endpoint is reset to the
     * first remaining channel. Returns false if no neighbor owned the channel.
     */
    fun removeEndpoint(endpointId: String): Boolean {
        // This is a linear scan over neighbors. If several neighbors listed the same endpoint,
        // only the first in insertion order would lose it.
        val owner = neighbors.values.firstOrNull { endpointId in it.endpoints } ?: return false
        owner.endpoints.remove(endpointId)
        return if (owner.endpoints.isEmpty()) {
            // Returns true here because the neighbor was present.
            removeNeighbor(owner.nodeId)
        } else {
            // The primary is reset even when the removed channel was not the primary. With the
            // default insertion-ordered set, first() is the earliest-added remaining channel.
            owner.primaryEndpoint = owner.endpoints.first()
            onLog?.invoke("topo endpoint-del ${owner.nodeId} -$endpointId")
            true
        }
    }

    fun neighbor(nodeId: String): Neighbor? = neighbors[nodeId]
    fun neighbors(): List<Neighbor> = neighbors.values.toList()
    fun isNeighbor(nodeId: String): Boolean = nodeId in neighbors
    fun neighborCount(): Int = neighbors.size

    /**
     * Records a neighbor's own attested neighbor set, building the 2-hop
     * neighborhood. Ids already known as direct neighbors are excluded so the
     * 1-hop and 2-hop sets stay disjoint; self is excluded too.
     */
    fun updateTwoHop(neighborNodeId: String, neighborNeighborIds: Set<String>) {
        // Attestations from nodes that are not current neighbors are ignored.
        if (!isNeighbor(neighborNodeId)) return
        // Replace semantics: this neighbor's earlier claims are cleared first, so an empty set
        // removes all of its coverage.
        twoHopCoverage.values.forEach { it.remove(neighborNodeId) }
        twoHopCoverage.entries.removeAll { it.value.isEmpty() }
        for (nn in neighborNeighborIds) {
            // For example, with self X and neighbors A and B, attestation B: {X, A, C} adds only
            // C, giving C -> {B}.
            if (nn == selfNodeId || isNeighbor(nn)) continue
            twoHopCoverage.getOrPut(nn) { mutableSetOf() }.add(neighborNodeId)
        }
    }

    /** A snapshot of the current 2-hop neighborhood. */
    fun twoHopNodeIds(): Set<String> = twoHopCoverage.keys.toSet()

    /** Neighbors known to reach [twoHopNodeId]. */
    fun coverersOf(twoHopNodeId: String): Set<String> =
        twoHopCoverage[twoHopNodeId]?.toSet() ?: emptySet()

    /**
     * Recomputes the MPR set: repeatedly pick neighbors that are the sole
     * remaining coverer of some uncovered 2-hop node, then greedily add the
     * neighbor covering the most still-uncovered 2-hop nodes until none remain
     * or no neighbor covers any of them. Returns the set and stores it.
     */
    fun selectMpr(): Set<String> {
        val selected = LinkedHashSet<String>()
        // This is a working copy; removing from it leaves twoHopCoverage untouched.
        val uncovered = LinkedHashSet(twoHopCoverage.keys)

        // Phase 1: forced picks for sole coverers.
        var forced = true
        while (forced) {
            forced = false
            // The loop iterates over a snapshot because uncovered shrinks inside it. The passes
            // repeat until one makes no pick. Example: if T1 is covered by {A} and T2 by {A, B}, A
            // is forced and both targets are removed; a target covered earlier in the same pass is
            // skipped, so T2 does not force B as well.
            for (target in uncovered.toList()) {
                if (target !in uncovered) continue
                val coverers = twoHopCoverage[target] ?: continue
                val candidates = coverers.filter { it !in selected }
                if (candidates.size == 1) {
                    val only = candidates.first()
                    selected.add(only)
                    uncovered.removeAll { t -> twoHopCoverage[t]?.contains(only) == true }
                    forced = true
                }
            }
        }

        // Phase 2: greedy coverage.
        while (uncovered.isNotEmpty()) {
            var best: String? = null
            var bestCount = 0
            for (n in neighbors.keys) {
                if (n in selected) continue
                // Counts only 2-hop nodes that are still uncovered, so coverage already provided
                // by earlier picks adds no weight.
                val count = uncovered.count { t -> twoHopCoverage[t]?.contains(n) == true }
                // A strict greater-than keeps the earlier neighbor on ties.
                if (count > bestCount) {
                    bestCount = count
                    best = n
                }
            }
            val chosen = best ?: break
            // Stops instead of looping forever when no unselected neighbor reaches any remaining
            // node.
            if (bestCount == 0) break
            selected.add(chosen)
            uncovered.removeAll { t -> twoHopCoverage[t]?.contains(chosen) == true }
        }

        // The stored set is replaced wholesale, and callers get a copy.
        mpr.clear()
        mpr.addAll(selected)
        onLog?.invoke("topo mpr=${selected.joinToString(",")}")
        return selected.toSet()
    }

    fun mpr(): Set<String> = mpr.toSet()

    /**
     * Resets all topology state; the onLog sink is kept, and nothing is logged.
     */
    fun clear() {
        neighbors.clear()
        twoHopCoverage.clear()
        mpr.clear()
    }
}
