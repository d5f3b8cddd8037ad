package com.cyvizo.xcs.camera

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.cyvizo.xcs.R
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.view.ClipView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.min

/** custom-material cropImage / takePicture: a material photo cropped or shot. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CameraEntryActivityTest {
    private val page = CameraPage()

    /** The cropped picture the page is answered with. */
    private fun cropped(id: Int) = File(page.answer(id)["data"].asString.removePrefix("localhost/"))
        .let { BitmapFactory.decodeFile(it.path) }

    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY), Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY))) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    @Test
    fun cropImageOfAPictureAnswersTheFramedPart() {
        // 200 × 100: red on the left half, blue on the right
        val picture = CameraPage.photo(File(page.activity.filesDir, "material.jpg").path, 200, 100)
        val id = page.post("custom-material", "cropImage", "localhost/" + picture.path)
        val entry = page.launched<CameraEntryActivity>()
        val edit = page.waitFor { page.screen(entry) as? PhotoEditFragment }

        // the frame's right-bottom corner is dragged to the middle of the picture
        val clip = edit.requireView().findViewById<ClipView>(R.id.clip_view)
        val scale = min(clip.width / 200f, clip.height / 100f)
        val left = (clip.width - 200 * scale) / 2
        val top = (clip.height - 100 * scale) / 2
        drag(clip, left + 200 * scale, top + 100 * scale, left + 100 * scale, top + 100 * scale)
        edit.requireView().findViewById<View>(R.id.confirm).performClick()
        page.returnResult(entry)

        val crop = cropped(id)
        assertEquals(100f, crop.width.toFloat(), 1f)
        assertEquals(100, crop.height)
        assertEquals(Color.RED, nearest(crop.getPixel(crop.width - 3, 50)))
    }

    private fun nearest(color: Int) = if (Color.red(color) > Color.blue(color)) Color.RED else Color.BLUE

    @Test
    fun takePictureCropsTheShotTurnedAQuarter() {
        page.grantCamera()
        val id = page.post("custom-material", "takePicture")
        val entry = page.launched<CameraEntryActivity>()
        val camera = page.waitFor { page.screen(entry) as? CameraEntryFragment }

        val shot = CameraPage.photo(File(entry.cacheDir, "${CameraEntryActivity.CROP_IMAGE_DIR}/shot.jpg").path, 120, 90)
        camera.onPhotoSaved(shot)
        val edit = page.waitFor { page.screen(entry) as? PhotoEditFragment }
        edit.requireView().findViewById<View>(R.id.iv_vector).performClick()
        edit.requireView().findViewById<View>(R.id.confirm).performClick()
        page.returnResult(entry)

        val crop = cropped(id)
        assertEquals(90 to 120, crop.width to crop.height)
    }

    @Test
    fun cancelAnswersEmptyAndAnSvgIsRefused() {
        val picture = CameraPage.photo(File(page.activity.filesDir, "material.jpg").path)
        val id = page.post("custom-material", "cropImage", "localhost/" + picture.path + "?xcstest.jpg")
        val entry = page.launched<CameraEntryActivity>()
        val edit = page.waitFor { page.screen(entry) as? PhotoEditFragment }
        edit.requireView().findViewById<View>(R.id.cancel).performClick()
        page.returnResult(entry)
        assertEquals("", page.answer(id)["data"].asString)

        val toasts = ShadowToast.shownToastCount()
        val svg = page.post("custom-material", "cropImage", "localhost/" + page.activity.filesDir + "/logo.svg")
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(entry, page.launchedOf(CameraEntryActivity::class.java))
        assertFalse(page.hasAnswer(svg))
    }
}
