package com.cyvizo.xlink.core.util

import android.content.Context

/**
 * The device's network state and its IPv4 address on the local network, as [NetUtil] finds them.
 */
object NetWorkUtil {

    /**
     * The first non-loopback IPv4 address, or "" when there is none.
     */
    fun getIpAddress(context: Context): String {
        val address = NetUtil.getLocalIPAddress()
        return if (address.isLoopbackAddress) "" else address.hostAddress ?: ""
    }

    fun getNetworkConnectedState(context: Context): Boolean {
        return NetUtil.isNetConnection(context)
    }
}
