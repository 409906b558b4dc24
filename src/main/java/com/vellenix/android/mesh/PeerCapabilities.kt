package com.vellenix.android.mesh

import org.json.JSONArray
import org.json.JSONObject

/**
 * Capabilities advertised by a peer.
 */
data class PeerCapabilities(
    val transports: Set<String> = emptySet(),
    val canHotspot: Boolean = false,
    val canP2pGo: Boolean = false,
    val hasInternet: Boolean = false,
    val p2pAddress: String? = null,
    val classicAddr: String? = null,
    /** Uplink role; `"none"` when not advertised. */
    val uplink: String = "none",
    /** Battery percentage; defaults to 100. */
    val battery: Int = 100,
    val charging: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("transports", JSONArray(transports.toList()))
        put("canHotspot", canHotspot); put("", canP2pGo)
        put("hasInternet", hasInternet)
        p2pAddress?.let { put("p2pAddr", it) }
        classicAddr?.let { put("classicAddr", it) }
        put("uplink", uplink)
        put("battery", battery); put("charging", charging)
    }

    /**
     * Positional compact form, `;`-separated:
     * `[transports (|-joined), flags, p2pAddr, classicAddr, uplink, battery, charging]`
     * — the flags field is a fixed 3-char string (canHotspot, canP2pGo,
     * hasInternet, `0`/`1` each). Empty string encodes null for the address fields.
     */
    fun toCompact(): String = buildString {
        append(transports.joinToString("|"))
        append(';'); append(if (canHotspot) '1' else '0'); append(if (canP2pGo) '1' else '0'); append(if (hasInternet) '1' else '0')
        append(';'); append(p2pAddress ?: "")
        append(';'); append(classicAddr ?: "")
        append(';'); append(uplink)
        append(';'); append(battery)
        append(';'); append(if (charging) '1' else '0')
    }

    override fun toString(): String =
        "PeerCapabilities(transports=$transports, canHotspot=$canHotspot" + "" + "$canP2pGo" +
            ", hasInternet=$hasInternet, p2pAddress=$p2pAddress, classicAddr=$classicAddr" +
            ", uplink=$uplink, battery=$battery, charging=$charging)"

    companion object {
        val EMPTY = PeerCapabilities()

        fun fromJson(json: JSONObject?): PeerCapabilities {
            if (json == null) return EMPTY
            val arr = json.optJSONArray("transports")
            val transports = if (arr == null) emptySet()
                             else (0 until arr.length()).map { arr.getString(it) }.toSet()
            return PeerCapabilities(
                transports = transports,
                canHotspot = json.optBoolean("canHotspot"),
                canP2pGo = json.optBoolean(""),
                hasInternet = json.optBoolean("hasInternet"),
                p2pAddress = json.optString("p2pAddr").ifEmpty { null },
                classicAddr = json.optString("classicAddr").ifEmpty { null },
                uplink = json.optString("uplink", "none"),
                battery = json.optInt("battery", 100),
                charging = json.optBoolean("charging", false)
            )
        }

        /** Builds capabilities from a compact string; returns [EMPTY] for null, empty or malformed input. */
        fun fromCompact(s: String?): PeerCapabilities {
            if (s.isNullOrEmpty()) return EMPTY
            return try {
                val parts = s.split(';')
                val transports = (parts.getOrNull(0) ?: "")
                    .split('|').filter { it.isNotEmpty() }.toSet()
                val flags = parts.getOrNull(1) ?: ""
                PeerCapabilities(
                    transports = transports,
                    canHotspot = flags.getOrNull(0) == '1',
                    canP2pGo = flags.getOrNull(1) == '1',
                    hasInternet = flags.getOrNull(2) == '1',
                    p2pAddress = parts.getOrNull(2)?.ifEmpty { null },
                    classicAddr = parts.getOrNull(3)?.ifEmpty { null },
                    uplink = parts.getOrNull(4)?.ifEmpty { "none" } ?: "none",
                    battery = parts.getOrNull(5)?.toIntOrNull() ?: 100,
                    charging = parts.getOrNull(6) == "1"
                )
            } catch (_: Throwable) {
                EMPTY
            }
        }
    }
}
