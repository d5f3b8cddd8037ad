package com.cyvizo.xlink.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Whether the device is on Wi-Fi or any network, and its IPv4 address on the local network.
 */
object NetUtil {

    /**
     * Static, so the Java PingUtil can call it.
     */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        return activeCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
    }

    fun isNetConnection(context: Context): Boolean {
        return activeCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    /**
     * The first non-loopback IPv4 address of an interface that is up, or the loopback address
     * (127.0.0.1) when there is none.
     */
    fun getLocalIPAddress(): InetAddress {
        return NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
            ?: InetAddress.getLoopbackAddress()
    }

    private fun activeCapabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)
    }
}
