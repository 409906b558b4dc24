package com.vellenix.android.mesh.link

import com.vellenix.android.mesh.topology.LinkQuality
import com.vellenix.android.mesh.topology.TopologyTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Link quality cost and MPR selection rules. */
class TopologyRulesTest {

    @Test
    fun etxFromLossAndMprCoversAllTwoHopNodes() {
        assertEquals(4.0, LinkQuality.fromMeasurements(0, 0.5).etx, 1e-9)
        val worst = LinkQuality.fromMeasurements(500, 1.0)
        assertEquals(100.0, worst.etx, 1e-9)
        assertEquals(0.95, worst.lossRate, 1e-9)
        assertEquals(1.0, LinkQuality.fromMeasurements(0, -0.3).etx, 1e-9)

        val t = TopologyTable("S")
        for (n in listOf("A", "B", "C")) t.upsertNeighbor(n, "ep-$n", LinkQuality.ideal())
        t.upsertNeighbor("S", "ep-self", LinkQuality.ideal())
        assertEquals(3, t.neighborCount())
        // Self and direct neighbours never count as two-hop nodes.
        t.updateTwoHop("A", setOf("X", "Y", "B", "S"))
        t.updateTwoHop("B", setOf("Y", "Z"))
        t.updateTwoHop("C", setOf("Z"))
        assertEquals(setOf("X", "Y", "Z"), t.twoHopNodeIds())
        // X is reachable only through A, so A is forced; Z then needs one of B/C.
        val mpr = t.selectMpr()
        assertEquals(2, mpr.size)
        assertEquals(true, "A" in mpr)

        // Losing A's only endpoint removes it and the coverage it gave.
        t.removeEndpoint("ep-A")
        assertEquals(setOf("Y", "Z"), t.twoHopNodeIds())
    }

    @Test
    fun lossRateRisesOnAGapAndDecaysWhenPingsArriveInOrder() {
        val q = LinkQualityTracker()
        q.onPingReceived("p", 1)
        q.onPingReceived("p", 3)
        val lossy = q.loss("p")
        assertEquals(0.0625f, lossy, 1e-6f)
        q.onPingReceived("p", 4)
        assertTrue(q.loss("p") < lossy)
    }
}
