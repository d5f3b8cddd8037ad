package com.cyvizo.xlink.core.rpc

import android.location.LocationManager
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xlink.core.util.PageLog
import com.cyvizo.xlink.core.util.request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PermissionRpcTest {
    private val page = PageLog()
    /** The user's answers, in order, to the permission requests. */
    private val answers = ArrayDeque<String>()
    private val host = PageHost(page) { answers.removeFirst() }

    private fun post(id: Int, method: String) = host.post(request(id, "xpermission", method, "[]"))

    private fun data(id: Int) = page.answer(id)!!["data"].asBoolean

    @Test
    fun permissionsAreCheckedAndGranted() {
        answers.addAll(listOf("grant", "deny", "grant"))
        post(1, "isGrantedLocationPermission")
        post(2, "grantLocationPermission")
        post(3, "isGrantedLocationPermission")
        post(4, "grantCameraPermission")
        post(5, "isGrantedInternetPermission")
        post(6, "isGrantedBluetoothPermission")
        post(7, "grantBluetoothPermission")
        post(8, "isGrantedBluetoothPermission")

        assertEquals(listOf(false, true, true, false, true, false, true, true), (1..8).map { data(it) })
        assertEquals(3, page.lines.count { it.startsWith("permission:") })
    }

    @Test
    fun settingsPagesOpenAndTheLocationStateIsAnswered() {
        shadowOf(host.activity.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        post(1, "openAppPermissionPage")
        post(2, "openLocationPage")
        post(3, "isLocationOpen")

        assertEquals(listOf(true, true, false), (1..3).map { data(it) })
        assertEquals(
            listOf(
                "intent: package:com.cyvizo.xcs#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;launchFlags=0x10000000;end requestCode=-1",
                "intent: #Intent;action=android.settings.LOCATION_SOURCE_SETTINGS;launchFlags=0x10000000;end requestCode=-1"
            ),
            page.intents()
        )
    }
}
