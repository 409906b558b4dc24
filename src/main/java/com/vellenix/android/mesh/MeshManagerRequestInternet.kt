/*
 * Suspends until the given deferred completes, then returns its string result.
 */
package com.vellenix.android.mesh

import kotlinx.coroutines.CompletableDeferred

internal suspend fun MeshManager.requestInternet(outbound: CompletableDeferred<String>): String {
    return outbound.await()
}
