/*
 * One scan entry: its SSID, whether it is secured, and its signal level.
 */
package com.cyvizo.xcs.util.hotspots

data class HotspotInfo(val ssid:String, val hasPassword:Boolean, val level:Int)
