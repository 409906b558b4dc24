/*
 * The application: builds the dependency graph once when the process starts, and restores the
 * auto mesh setting saved by an earlier run.
 */
package com.vellenix.android

import android.app.Application
import com.vellenix.android.core.di.AppGraph

class VelleNixApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        graph.meshManager.restoreAutoMeshIfEnabled()
    }
}
