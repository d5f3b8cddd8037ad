/*
 * Reads the name of the Wi-Fi network the device is joined to and reports it through a callback,
 * with helpers to open Wi-Fi settings, test whether Wi-Fi is on and detect a VPN interface.
 * getConnectWifiSsidWithPermission checks that Wi-Fi is enabled, then on the UI thread checks
 * location permission and calls getWifiName. getWifiName tries the connection info first and the
 * list of configured networks second. Each failure on this path is reported as an empty string
 * rather than null.
 */
package com.cyvizo.xcs.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xlink.core.util.PermissionUtil
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.Locale

object WiFiUtil {

        @SuppressLint("MissingPermission")
        fun getConnectWifiSsidWithPermission(act:FragmentActivity,callback: (String) -> Unit) {

                // Returns before posting to the UI thread, so with Wi-Fi off the callback runs on
                // the caller's thread.
                if (!checkWifiIsEnable(act))
                {
                        callback("")
                        return
                }

                act.runOnUiThread {
                        // This only checks location permission and never requests it; without the
                        // permission the callback receives an empty string.
                        if (PermissionUtil.isLocationPermission(act))
                        {
                                val connectWifiSsid = getWifiName(act)

                                callback(connectWifiSsid)

                        }else
                        {
                                callback("")
                        }
                }


    }

        fun getWifiName(act: FragmentActivity): String {
                var connectWifiSsid = WiFiUtil.getConnectWifiSsid(act)

                // The platform hides a real network name behind a placeholder containing "unknown
                // ssid", so the second lookup is tried; if that still gives the placeholder, the
                // result becomes empty.
                if (connectWifiSsid.lowercase(Locale.getDefault()).contains("unknown ssid"))
                {
                        connectWifiSsid = WiFiUtil.getConnectWifiSsidTwo(act)
                }

                if (connectWifiSsid.lowercase(Locale.getDefault()).contains("unknown ssid"))
                {
                        connectWifiSsid = ""
                }
                return connectWifiSsid
        }


        fun getConnectWifiSsid(context: Context):String{
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        var connectWifiSsid = wifiInfo.ssid
        if (!TextUtils.isEmpty(connectWifiSsid)) {
            // The platform wraps a readable SSID in double quotes, so every quote character is
            // removed; "Office" in quotes becomes Office.
            connectWifiSsid = connectWifiSsid.replace("\"","")
        }
        return connectWifiSsid
    }

        // Fallback: resolve the SSID through the configured network matching the current network id
        fun getConnectWifiSsidTwo(context: Context):String {
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                var connectWifiSsid = wifiInfo.ssid
                val netId = wifiInfo.networkId
                val configuredNetworks = wifiManager.configuredNetworks
                // There is no break, so if several entries share the id the last one wins; if none
                // match, the SSID from the connection info is kept.
                for (wifiConfiguration in configuredNetworks) {
                        if (wifiConfiguration.networkId == netId) {
                                connectWifiSsid = wifiConfiguration.SSID
                        }
                }
                connectWifiSsid =connectWifiSsid.replace("\"","")
                return connectWifiSsid
        }

        fun openWiFiSettings(act: Activity)
        {
                act.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }

        fun checkWifiIsEnable(act: Activity): Boolean {
                val wifiManager =
                        (act.applicationContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager
                return wifiManager.isWifiEnabled
        }

        @Throws(SocketException::class)
    fun checkVpnOpen(): Boolean {
        val niList: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (intf in niList) {
            // Counts as a VPN only when an interface is named exactly tun0 or ppp0; any other set
            // of interfaces gives false.
            if(intf.getName().equals("tun0") || intf.getName().equals("ppp0")) {
                return true
            }
        }
        return false
    }
}
