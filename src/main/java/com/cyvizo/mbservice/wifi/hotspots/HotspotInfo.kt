package com.cyvizo.mbservice.wifi.hotspots

/**
 * One deduplicated scan entry; Gson serializes these field names as the JSON keys.
 */
data class HotspotInfo(
    val ssid: String,
    val hasPassword: Boolean,
    val signalStrength: Int
)
