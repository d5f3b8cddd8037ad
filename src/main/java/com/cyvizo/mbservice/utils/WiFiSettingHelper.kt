package com.cyvizo.mbservice.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import java.net.NetworkInterface

/**
 * Wi-Fi state of the device and the system Wi-Fi settings page.
 */
object WiFiSettingHelper {

    /**
     * The connected network: ssid without the quotes Android adds, bssid and rssi in dBm.
     */
    data class ConnectedWifiInfo(val ssid: String, val bssid: String, val signalStrength: Int)

    /**
     * The network Wi-Fi is connected to, or null when Wi-Fi is not connected.
     */
    fun getConnectedWifiInfo(context: Context): ConnectedWifiInfo? {
        if (!isWifiConnected(context)) return null
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo ?: return null
        return ConnectedWifiInfo(info.ssid.removeSurrounding("\""), info.bssid ?: "", info.rssi)
    }

    fun openWiFiSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    /**
     * Whether the Wi-Fi radio is switched on, connected or not.
     */
    fun checkWifiEnable(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * Whether the active network goes over Wi-Fi.
     */
    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Whether a VPN tunnel interface (tun, ppp or pptp) is up.
     */
    fun checkVpnEnable(): Boolean {
        return NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { networkInterface ->
            networkInterface.isUp && listOf("tun", "ppp", "pptp").any { networkInterface.name.startsWith(it) }
        }
    }
}
