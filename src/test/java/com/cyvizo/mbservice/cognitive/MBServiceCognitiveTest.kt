package com.cyvizo.mbservice.cognitive

import android.Manifest
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.cyvizo.xcs.rpc.NativePage
import com.cyvizo.xcs.start.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MBServiceCognitiveTest {
    private val page: NativePage

    init {
        // the device: one back camera that CameraX can describe, a microphone the user allowed
        val app = RuntimeEnvironment.getApplication()
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(0x21 /* BLOB: JPEG */, ImageFormat.YUV_420_888, ImageFormat.PRIVATE)) {
            sizes.addOutputSize(format, Size(640, 480)).addOutputSize(format, Size(320, 240))
        }
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        page = NativePage()
    }

    private fun call(method: String, params: Map<String, Any> = mapOf("window" to 1)) =
        page.call(method, params, service = "cognitive")

    private fun windowShown() = shows(page.activity.window.decorView)

    private fun shows(view: View): Boolean =
        view is CognitiveView || (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it)) })

    @Test
    fun theWindowOpensRecordsAudioAndCloses() {
        assertFalse(call("isMediaWindowActive")["data"].asBoolean)

        assertTrue(call("openMediaWindow")["data"].asBoolean)
        assertTrue(call("isMediaWindowActive")["data"].asBoolean)
        assertTrue(windowShown())

        val audio = File(call("recordAudio", mapOf("duration" to 1))["data"].asString)
        // one second of 16 kHz mono 16-bit PCM
        assertEquals(32000L, audio.length())

        assertTrue(call("closeMediaWindow")["data"].asBoolean)
        assertFalse(call("isMediaWindowActive")["data"].asBoolean)
        assertFalse(windowShown())
    }

    @Test
    fun aSecondOpenACloseOfNothingAndMissingParamsAreRefused() {
        assertFalse(call("closeMediaWindow")["data"].asBoolean)

        call("openMediaWindow")
        val again = call("openMediaWindow")
        assertFalse(again["data"].asBoolean)
        assertTrue(again["error"].asString.contains("already opened"))

        assertTrue(page.call("recordAudio", mapOf<String, Any>(), service = "cognitive")["error"].asString.contains("empty"))
        assertTrue(call("captureImage")["error"].asString.contains("shutterDelay"))
        call("closeMediaWindow")
    }
}
