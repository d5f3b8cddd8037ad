package com.cyvizo.xcs.rpc

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.hotspots.HotspotUtil
import com.cyvizo.xlink.core.util.PageLog
import com.cyvizo.xlink.core.util.request
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WifiRpcTest {
    private val page = PageLog()
    private val host = PageHost(page)
    private val wifiManager = host.activity.getSystemService(WifiManager::class.java)
    private val wifi = shadowOf(wifiManager)

    init {
        // the WiFi helper is one per app; each test's app gets its own
        HotspotUtil::class.java.getDeclaredField("hotspotUtil").apply { isAccessible = true }.set(null, null)
    }

    private fun post(id: Int, method: String, params: String = "[]") = host.post(request(id, "xwifi", method, params))

    private fun data(id: Int) = page.answer(id)!!["data"]

    /** The device's scan ends with these networks (SSID to capabilities). */
    private fun scanEnds(vararg networks: Pair<String, String>) {
        wifi.setScanResults(networks.mapIndexed { i, (ssid, caps) -> ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0$i", caps, -40 - i, 2412) })
        host.activity.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        host.settle()
    }

    @Test
    fun theWifiStateIsAnswered() {
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        post(1, "isWifiTurnOn")
        post(2, "getWifiName")
        post(3, "openWifiPage")
        @Suppress("DEPRECATION")
        wifiManager.setWifiEnabled(false)
        post(4, "isWifiTurnOn")
        post(5, "isWifiOpen")
        post(6, "getWifiName")

        assertEquals(true, data(1).asBoolean)
        assertEquals("Home", data(2).asString)
        assertEquals(true, data(3).asBoolean)
        assertEquals(listOf(false, false), listOf(4, 5).map { data(it).asBoolean })
        assertEquals("", data(6).asString)
        assertEquals(listOf("intent: #Intent;action=android.settings.WIFI_SETTINGS;end requestCode=-1"), page.intents())
    }

    @Test
    fun aListAskedForDuringAScanIsAnsweredWhenItEnds() {
        wifi.setScanResults(emptyList())
        post(1, "getWifiList")
        post(2, "getWifiList")
        scanEnds("Home" to "[WPA2-PSK-CCMP][ESS]", "Cafe" to "[ESS]", "Home " to "[ESS]", " " to "[ESS]")
        wifi.setScanResults(emptyList())
        post(3, "getWifiList")
        scanEnds()

        val list = JsonParser.parseString(data(1).asString).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("Home" to true, "Cafe" to false), list.map { it["ssid"].asString to it["hasPassword"].asBoolean })
        assertEquals(-40, list[0]["level"].asInt)
        assertEquals(data(1), data(2))
        assertEquals("[]", data(3).asString)
    }

    @Test
    fun aJoinAnswersMinusOneOnSuccessAndZeroOnFailure() {
        post(1, "connectWifi", """["Home","secret123"]""")
        val manager = host.activity.getSystemService(ConnectivityManager::class.java)
        val request = shadowOf(manager).networkCallbacks.single { it.javaClass.name.startsWith(HotspotUtil::class.java.name) }
        request.onAvailable(manager.activeNetwork!!)
        host.settle()
        post(2, "connectWifi", """["Cafe","secret456"]""")
        request.onUnavailable()
        host.settle()
        post(3, "connectWifi", """["Cafe"]""")

        assertEquals(listOf(-1, 0, 0), (1..3).map { data(it).asInt })
    }
}
