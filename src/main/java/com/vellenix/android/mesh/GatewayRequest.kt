/*
 * Pairs a text string with the id of its sending peer.
 */
package com.vellenix.android.mesh

data class GatewayRequest(
    val text: String,
    val fromPeerId: String,
)
