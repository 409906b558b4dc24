/*
 * Builds a default display name by checking a fixed series of account and device sources and
 * prefixing the first non-blank value with "Orbit User ". Each private lookup catches any
 * exception and returns null, so a missing permission or an absent system service only moves the
 * search on to the next source. Every value is trimmed, and a value that is blank after trimming
 * counts as absent. When no source yields a value, a random six-digit number is used instead.
 */
package com.vellenix.android.core.device

import android.accounts.AccountManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.telephony.TelephonyManager
import kotlin.random.Random

object DeviceNames {
    fun defaultDisplayName(context: Context): String {
        // Sources are tried in this order: account, hotspot SSID, device name, phone line number,
        // IMEI. For example, with no usable account and a hotspot SSID of "Cafe", the result is
        // "Orbit User Cafe". The random fallback draws from 100000 up to 999999, because the upper
        // bound of nextInt is exclusive.
        return accountName(context)?.let { "Orbit User $it" }
            ?: hotspotName(context)?.let { "Orbit User $it" }
            ?: deviceName(context)?.let { "Orbit User $it" }
            ?: lineNumber(context)?.let { "Orbit User $it" }
            ?: imei(context)?.let { "Orbit User $it" }
            ?: "Orbit User ${Random.nextInt(100000, 1000000)}"
    }

    /**
     * Takes the first account whose name is not blank. If there is none, or its trimmed name is
     * empty, it falls back to the UserManager user name under the same blank rule.
     */
    private fun accountName(context: Context): String? =
        try {
            val manager = AccountManager.get(context)
            manager.accounts
                .firstOrNull { it.name.isNotBlank() }
                ?.name
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: (context.getSystemService(Context.USER_SERVICE) as? UserManager)
                    ?.userName
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    private fun hotspotName(context: Context): String? =
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            // The soft AP configuration accessors are hidden APIs, so they are reached via reflection.
            val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above the SSID comes from getSsid on the soft AP configuration
                // object. A null configuration yields a null SSID rather than an exception.
                val config = wifiManager.javaClass.getMethod("getSoftApConfiguration").invoke(wifiManager)
                config?.javaClass?.getMethod("getSsid")?.invoke(config) as? String
            } else {
                // Below API 30, the SSID is read from the public SSID field of the older
                // configuration object.
                val config = wifiManager.javaClass.getMethod("getWifiApConfiguration").invoke(wifiManager)
                config?.javaClass?.getField("SSID")?.get(config) as? String
            }
            // Trims whitespace first and then surrounding double quotes, so a quoted value such as
            // "\"Cafe\"" becomes Cafe.
            ssid?.trim()?.trim('"')?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    /**
     * The global device-name setting wins and returns early. If it is blank, null or throws, the
     * Bluetooth adapter name is tried next, inside its own try.
     */
    private fun deviceName(context: Context): String? {
        try {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
        } catch (_: Exception) {
        }
        return try {
            BluetoothAdapter.getDefaultAdapter()
                ?.name
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when the telephony service is unavailable. A SecurityException from line1Number
     * is also turned into null.
     */
    private fun lineNumber(context: Context): String? =
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return null
            telephonyManager.line1Number?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    /**
     * Uses the same telephony lookup as lineNumber, but reads the IMEI. Any exception, such as a
     * refused permission, gives null.
     */
    private fun imei(context: Context): String? =
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return null
            telephonyManager.imei?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
}
