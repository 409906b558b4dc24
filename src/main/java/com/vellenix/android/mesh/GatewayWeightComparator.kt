package com.vellenix.android.mesh

/**
 * Higher [MeshGateway.weight] first. Returns `0` for equal weights.
 */
class GatewayWeightComparator : Comparator<MeshGateway> {
    override fun compare(a: MeshGateway, b: MeshGateway): Int =
        compareValues(b.weight(), a.weight())
}
