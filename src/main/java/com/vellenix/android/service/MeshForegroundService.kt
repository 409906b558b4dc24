/*
 * Foreground service that keeps the process alive while auto mesh is on: it shows an ongoing
 * notification and runs the graph's mesh manager.
 */
package com.vellenix.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.vellenix.android.R
import com.vellenix.android.VelleNixApp

class MeshForegroundService : Service() {

    /**
     * The service cannot be bound; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start request, so the channel and the foreground notification are set up again
     * each time, which is harmless.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.mesh_service_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.mesh_service_running))
            .setOngoing(true)
            .build()
        // After startForegroundService, the system requires this call within a few seconds or it
        // stops the app, so it comes before any other work.
        startForeground(NOTIFICATION_ID, notification)
        // start() returns early when the mesh is already running.
        (application as VelleNixApp).graph.meshManager.start()
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which is harmless here because the intent is not read.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "mesh_service"
        /**
         * startForeground rejects an id of 0, so a non-zero constant is used.
         */
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            // Using startForegroundService obliges onStartCommand to call startForeground.
            context.startForegroundService(Intent(context, MeshForegroundService::class.java))
        }

        fun stop(context: Context) {
            // Stopping the service also removes its ongoing notification.
            context.stopService(Intent(context, MeshForegroundService::class.java))
        }
    }
}
