package com.cyvizo.mbservice.permission

import android.Manifest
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
class MBServicePermissionTest {
    private val page = PageLog()
    /** The user's answers, in order, to what the app asks. */
    private val answers = ArrayDeque<() -> String>()
    private val host = PageHost(page) { answers.removeFirst()() }

    private fun post(id: Int, method: String) = host.post(request(id, "permission", method, "{}"))

    private fun data(id: Int) = page.answer(id)!!["data"]

    @Test
    fun aGrantedRequestIsCheckedAsGranted() {
        post(1, "checkCameraPermission")
        answers.add { "grant" }
        post(2, "requestCameraPermission")
        post(3, "checkCameraPermission")

        assertEquals(0, data(1).asInt)
        assertEquals(true, data(2).asBoolean)
        assertEquals(1, data(3).asInt)
        assertEquals(listOf("permission: ${Manifest.permission.CAMERA} requestCode=10004"), page.lines.filter { it.startsWith("permission:") })
    }

    @Test
    fun aDeniedRequestIsCheckedAsDeniedAndAGrantAsGranted() {
        // Bluetooth itself is granted when the app is installed; scanning, connecting and advertising at run time
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.BLUETOOTH)
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        answers.addAll(listOf({ "deny" }, { "grant" }))
        post(1, "requestAudioPermission")
        post(2, "checkAudioPermission")
        post(3, "requestBluetoothPermission")
        post(4, "checkBluetoothPermission")
        post(5, "checkLocationPermission")

        assertEquals(false, data(1).asBoolean)
        assertEquals(2, data(2).asInt)
        assertEquals(true, data(3).asBoolean)
        assertEquals(1, data(4).asInt)
        assertEquals(1, data(5).asInt)
    }

    @Test
    fun theLocationSettingAnswersTheGpsStateOnReturn() {
        val locationManager = shadowOf(host.activity.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        post(1, "checkLocationEnable")
        // the user turns location on in the settings page, then comes back
        answers.add { locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true); "ok" }
        post(2, "openLocationSettingPage")
        post(3, "openPermissionSettingPage")

        assertEquals(false, data(1).asBoolean)
        assertEquals(true, data(2).asBoolean)
        assertEquals(0, page.answer(3)!!["code"].asInt)
        assertEquals(
            listOf(
                "intent: #Intent;action=android.settings.LOCATION_SOURCE_SETTINGS;end requestCode=10002",
                "intent: package:com.cyvizo.xcs#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;end requestCode=-1"
            ),
            page.intents()
        )
    }
}
