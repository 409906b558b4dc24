/*
 * Facts about the handset the app runs on, read from android.os.Build.
 */
package com.vellenix.android.core

import android.os.Build

object DeviceInfo {
    /** Huawei handsets (by manufacturer or brand); the mesh skips Wi-Fi P2P on them. */
    fun isHuawei(): Boolean =
        Build.MANUFACTURER.orEmpty().equals("huawei", ignoreCase = true) ||
            Build.BRAND.orEmpty().equals("huawei", ignoreCase = true)
}
