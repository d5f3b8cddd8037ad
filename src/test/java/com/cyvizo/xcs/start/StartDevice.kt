package com.cyvizo.xcs.start

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.cyvizo.xlink.core.util.setWifiConnected
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import org.xmlpull.v1.XmlPullParser

/**
 * The start's phone, set on Robolectric's shadows: the manifest's install-time permissions are
 * granted (not all-files access), and it is on WiFi with internet, connected to [CONNECTED], with [NETWORKS] in range (a
 * scan that the app starts ends with them). Its connectivity is [StartConnectivity].
 */
object StartDevice {
    /** The networks in range: SSID, capabilities as a scan reports them, level. */
    val NETWORKS = listOf(
        Triple("Home", "[WPA2-PSK-CCMP][ESS]", -45),
        Triple("Cafe", "[ESS]", -60),
        Triple("Workshop", "[WPA2-PSK-CCMP][ESS]", -72)
    )
    const val CONNECTED = "Home"

    fun install(context: Context) {
        grantInstallTimePermissions(context)
        // all-files access is an app op that the user allows in the settings, not at install
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_DEFAULT)
        setWifiConnected(context, true)
        val wifi = shadowOf(context.getSystemService(WifiManager::class.java))
        wifi.setScanResults(NETWORKS.mapIndexed { i, (ssid, caps, level) ->
            ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0$i", caps, level, 2412)
        })
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(CONNECTED) })
    }

    /**
     * As Android does when it installs the app: each permission of the manifest that the
     * platform declares normal is granted; runtime (dangerous) ones wait for the user.
     */
    private fun grantInstallTimePermissions(context: Context) {
        val requested = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty().toSet()
        val normal = mutableListOf<String>()
        // the platform's own manifest declares each permission with its protection level
        Resources.getSystem().assets.openXmlResourceParser("AndroidManifest.xml").use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "permission") continue
                val name = parser.getAttributeValue(ANDROID, "name")
                val level = parser.getAttributeIntValue(ANDROID, "protectionLevel", PermissionInfo.PROTECTION_NORMAL)
                if (name in requested && level and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_NORMAL) normal.add(name)
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*normal.toTypedArray())
    }

    private const val ANDROID = "http://schemas.android.com/apk/res/android"
}

/**
 * The start's connectivity: Android calls a new default-network callback at once with the current
 * network, and answers a WiFi join: a network in range (in the WiFi scan's results) becomes
 * available, any other SSID is unavailable.
 */
@Implements(ConnectivityManager::class)
class StartConnectivity : ShadowConnectivityManager() {
    private val main get() = Handler(Looper.getMainLooper())

    @Implementation
    override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerDefaultNetworkCallback(callback, handler)
        val network = activeNetwork ?: return
        (handler ?: main).post { callback.onAvailable(network) }
    }

    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, callback)
        val ssid = (request.networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        val inRange = wifi.scanResults.any { it.SSID == ssid }
        main.post { if (inRange) callback.onAvailable(activeNetwork!!) else callback.onUnavailable() }
    }
}
