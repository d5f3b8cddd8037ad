package com.cyvizo.xcs.second_calibrate.video_record

import android.net.Uri
import android.view.View
import com.cyvizo.xcs.R
import com.cyvizo.xcs.camera.CameraPage
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoRecordFragment
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoViewerFragment
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xlink.core.util.FileUtil
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** xnative startVideoRecordAndCorrect / deviceDidConnect: the second calibration by video. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class VideoRecordAndPreviewActivityTest {
    private val page = CameraPage()

    /** Opens the record screen for device [sn]; the request's id and the screen. */
    private fun record(sn: String): Pair<Int, VideoRecordAndPreviewActivity> {
        page.grantCamera()
        val id = page.post("xnative", "startVideoRecordAndCorrect", sn)
        val activity = page.launched<VideoRecordAndPreviewActivity>()
        assertEquals(sn, activity.snCode)
        return id to activity
    }

    /** Hands [video] in where CameraX would finish the recording; the viewer it opens. */
    private fun handIn(activity: VideoRecordAndPreviewActivity, video: File): VideoViewerFragment {
        val recorder = page.waitFor { page.screen(activity) as? VideoRecordFragment }
        assertEquals(View.VISIBLE, recorder.requireView().findViewById<View>(R.id.btn_record).visibility)
        recorder.onRecordingSaved(Uri.fromFile(video))
        return page.waitFor { page.screen(activity) as? VideoViewerFragment }
    }

    /**
     * A recording in the record screen's folder: a single frame, as the calibration stand-in
     * (stubs/) reads its input as a picture.
     */
    private fun recording(): File =
        CameraPage.photo(File(FileUtil.getAppRootPth(page.activity), "second_calibrate/video/correct_video001.mp4").path)

    private fun JsonObject.result() = this["data"].asJsonObject

    @Test
    fun aRecordingIsCalibratedAndTheResultAnswersThePage() {
        val (id, activity) = record("SN9")
        val viewer = handIn(activity, recording())
        viewer.requireView().findViewById<View>(R.id.tv_complete).performClick()

        val result = page.answer(id).result()
        assertEquals(0, result["code"].asInt)
        assertTrue(result["pointString"].asString.startsWith("[["))
        assertEquals(1.0, result["lensPosition"].asDouble, 0.0)
        val intrinsic = File(result["intrinsicPath"].asString.removePrefix("localhost/"))
        assertEquals(File(FileUtil.getAppRootPth(page.activity), "second_calibrate/intrinsic/SN9/camera_intrinsic.yml"), intrinsic)
        assertTrue(intrinsic.isFile)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedCalibrationAnswersRetryOrExit() {
        // the recording can't be read: "retry" answers 1, "exit" answers 2
        for ((button, code) in listOf(R.id.tv_confirm to 1, R.id.tv_cancel to 2)) {
            val (id, activity) = record("SN$code")
            val viewer = handIn(activity, File(page.activity.cacheDir, "no-such-video.mp4"))
            viewer.requireView().findViewById<View>(R.id.tv_complete).performClick()
            val dialog = page.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            dialog.findViewById<View>(button).performClick()
            page.host.settle()
            assertEquals(code, page.answer(id).result()["code"].asInt)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun deviceDidConnectFalseClosesTheScreen() {
        val (_, activity) = record("SN5")
        assertEquals("1", page.answer(page.post("xnative", "deviceDidConnect", true))["data"].asString)
        assertFalse(activity.isFinishing)
        assertEquals("1", page.answer(page.post("xnative", "deviceDidConnect", false))["data"].asString)
        assertTrue(activity.isFinishing)
    }
}
