/*
 * Attaches to Wi-Fi Aware with callbacks posted to the main looper. Once attached, it publishes
 * myInfo under a fixed service name and subscribes to that same name, so each device both
 * advertises itself and finds others. Each discovered peer's info is handed to onPeerDiscovered,
 * and if it parses as JSON with a nodeId other than myNodeId, its PeerHandle is kept in
 * peerHandles. Progress and failures are reported as short strings through onState. Set myInfo and
 * myNodeId before start, because publish reads myInfo only when the attach succeeds.
 */
package com.vellenix.android.mesh.wifi

import android.content.Context
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.IdentityChangedListener
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.vellenix.android.mesh.radio.RadioTransport

import java.util.concurrent.ConcurrentHashMap

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Wi-Fi Aware (NAN) backend:
 *   - Publish [myInfo] as service-specific info so subscribers can read it.
 *   - Subscribe to the same service name to discover peers.
 *
 * If the device lacks Wi-Fi Aware support, start() reports "wifi-aware unsupported" and returns.
 */
class WifiAwareTransport(context: Context) : RadioTransport {

    override val id: String = "wifi-aware"
    override val displayName: String = "Wi-Fi Aware"

    private val appContext: Context = context.applicationContext
    /**
     * Null when the system service is not a WifiAwareManager; start then reports unsupported and
     * does nothing else.
     */
    private val manager: WifiAwareManager? =
        appContext.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager

    /**
     * The attach, publish and subscribe callbacks all run on the main looper through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Assigned only in onAttached and cleared by stop; while it is set, isReady is true and start
     * will not attach again.
     */
    private var session: WifiAwareSession? = null
    private var publishSession: PublishDiscoverySession? = null
    private var subscribeSession: SubscribeDiscoverySession? = null

    /** peerNodeId (from the subscriber side, populated after discovery) → PeerHandle. */
    private val peerHandles = ConcurrentHashMap<String, PeerHandle>()

    var myNodeId: String = ""
    /**
     * Read only when publish builds its config after attaching, so changing it later does not
     * change what is already being advertised.
     */
    var myInfo: ByteArray = ByteArray(0)

    var onState: ((String) -> Unit)? = null
    override var onData: ((ByteArray) -> Unit)? = null
    /** Receives the service-specific info of each discovered peer. */
    var onPeerDiscovered: ((ByteArray) -> Unit)? = null

    /**
     * Becomes true as soon as the attach succeeds, before publish or subscribe has started.
     */
    override val isReady: Boolean get() = session != null
    /**
     * Combines the manager lookup with the system feature flag; start does not consult it.
     */
    val supportsDataPath: Boolean
        get() = manager != null && appContext.packageManager.hasSystemFeature(
            android.content.pm.PackageManager.FEATURE_WIFI_AWARE
        )

    override fun start() {
        val am = manager
        if (am == null) {
            onState?.invoke("wifi-aware unsupported")
            return
        }
        // Already attached, so a repeated start is ignored.
        if (session != null) return
        try {
            am.attach(attachCallback, identityListener, handler)
        } catch (e: Exception) {
            Log.e(TAG, "attach failed: ${e.message}", e)
            onState?.invoke("wifi-aware attach fail")
        }
    }

    /**
     * The discovery sessions are closed before the attach session, and each close is wrapped so
     * one that throws does not skip the rest. Clearing the fields lets a later start attach again.
     */
    override fun stop() {
        runCatching { publishSession?.close() }
        runCatching { subscribeSession?.close() }
        publishSession = null
        subscribeSession = null
        runCatching { session?.close() }
        session = null
        peerHandles.clear()
    }

    override fun broadcast(frame: ByteArray) {
        // Wi-Fi Aware is used for discovery only; broadcast is a no-op.
    }

    private val identityListener = object : IdentityChangedListener() {
        // Identity (MAC) changes are ignored.
        override fun onIdentityChanged(mac: ByteArray) {}
    }

    private val attachCallback = object : AttachCallback() {
        override fun onAttached(session: WifiAwareSession) {
            this@WifiAwareTransport.session = session
            Log.i(TAG, "attached")
            onState?.invoke("wifi-aware attached")
            // Both calls depend on the session assigned just above; each returns early without it.
            publish()
            subscribe()
        }
        override fun onAttachFailed() {
            Log.e(TAG, "attach failed")
            onState?.invoke("wifi-aware attach fail")
        }
    }

    private fun publish() {
        // Returns silently when not attached, for example after stop.
        val s = session ?: return
        val config = PublishConfig.Builder()
            .setServiceName(SERVICE_NAME)
            .setServiceSpecificInfo(myInfo)
            .build()
        try {
            s.publish(config, object : DiscoverySessionCallback() {
                override fun onPublishStarted(session: PublishDiscoverySession) {
                    publishSession = session
                    Log.i(TAG, "publish started")
                    onState?.invoke("wifi-aware publish ok")
                }
                override fun onSessionConfigFailed() {
                    Log.e(TAG, "publish config failed")
                    onState?.invoke("wifi-aware publish fail")
                }
            }, handler)
        } catch (e: Exception) {
            Log.e(TAG, "publish failed: ${e.message}", e)
            onState?.invoke("wifi-aware publish fail")
        }
    }

    private fun subscribe() {
        val s = session ?: return
        val config = SubscribeConfig.Builder()
            .setServiceName(SERVICE_NAME)
            .build()
        try {
            s.subscribe(config, object : DiscoverySessionCallback() {
                override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
                    subscribeSession = session
                    Log.i(TAG, "subscribe started")
                    onState?.invoke("wifi-aware subscribe ok")
                }

                override fun onServiceDiscovered(
                    peerHandle: PeerHandle,
                    serviceSpecificInfo: ByteArray,
                    matchFilter: MutableList<ByteArray>
                ) {
                    Log.i(TAG, "peer discovered, info=${serviceSpecificInfo.size}B")
                    // The raw info is forwarded before any parsing, so this also receives entries
                    // that are not JSON or that carry our own nodeId.
                    onPeerDiscovered?.invoke(serviceSpecificInfo)
                    // Remember the handle under the peer's node id, skipping our own.
                    val peerNodeId = runCatching {
                        // The info is decoded as UTF-8 JSON, and a parse error yields "" through
                        // getOrDefault. For example, {"nodeId":"B7"} is stored under "B7", and a
                        // later discovery with the same nodeId replaces that handle.
                        org.json.JSONObject(String(serviceSpecificInfo, Charsets.UTF_8)).optString("nodeId")
                    }.getOrDefault("")
                    if (peerNodeId.isNotEmpty() && peerNodeId != myNodeId) {
                        peerHandles[peerNodeId] = peerHandle
                    }
                }

                override fun onSessionConfigFailed() {
                    Log.e(TAG, "subscribe config failed")
                    onState?.invoke("wifi-aware subscribe fail")
                }
            }, handler)
        } catch (e: Exception) {
            Log.e(TAG, "subscribe failed: ${e.message}", e)
            onState?.invoke("wifi-aware subscribe fail")
        }
    }

    private companion object {
        const val TAG = "WifiAwareTransport"
        /**
         * Publish and subscribe both use this name, so devices running this transport match each
         * other.
         */
        const val SERVICE_NAME = "com.vellenix.android.aware"
    }
}
