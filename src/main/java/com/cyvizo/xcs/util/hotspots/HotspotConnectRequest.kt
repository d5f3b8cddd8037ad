/*
 * Holds an SSID, a passphrase and a HotspotConnectCallback for one connection request.
 */
package com.cyvizo.xcs.util.hotspots

data class HotspotConnectRequest(val ssid:String, val passphrase:String, val hotspotConnectCallback: HotspotUtil.HotspotConnectCallback)
