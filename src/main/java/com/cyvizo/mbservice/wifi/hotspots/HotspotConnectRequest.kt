package com.cyvizo.mbservice.wifi.hotspots

/**
 * A queued connect attempt: the credentials to try, plus the callback that reports the outcome.
 */
data class HotspotConnectRequest(
    val ssid: String,
    val passphrase: String,
    val hotspotConnectCallback: HotspotUtil.HotspotConnectCallback
)
