package com.cyvizo.xcs.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cyvizo.xcs.R
import com.cyvizo.xcs.rpc.FileHelperRpcExtendTest.Companion.pngBytes
import com.cyvizo.xcs.rpc.HostMediaStore
import com.cyvizo.xcs.rpc.XFilePage
import com.cyvizo.xcs.start.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** selectPhoto's sheet of the device's images. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ImagePickerBottomSheetFragmentTest {
    private val page = XFilePage { prompt -> if (prompt.startsWith("ok")) "ok" else "grant" }

    private fun sheet() = page.activity.supportFragmentManager.findFragmentByTag("ImagePicker") as ImagePickerBottomSheetFragment?

    @Test
    fun theSheetListsTheDevicesImagesAndAnswersTheTappedOne() {
        HostMediaStore.install()
        val older = HostMediaStore.add("cat.png", pngBytes(4, 4))
        HostMediaStore.add("dog.jpg", pngBytes(4, 4))
        val id = page.post("selectPhoto")
        assertTrue(page.messages.any { it.startsWith("permission: android.permission.READ_MEDIA_IMAGES") })
        val grid = page.waitFor { sheet()?.dialog?.findViewById<RecyclerView>(R.id.recycler_gallery)?.takeIf { it.adapter?.itemCount == 3 } }
        // the camera tile, then the newest image first
        page.waitFor { grid.findViewHolderForAdapterPosition(2) }.itemView.performClick()
        assertEquals("/localhost/$older?xcstest.png", page.answer(id)["data"].asString)
        page.host.settle()
        assertNull(sheet())
    }

    @Test
    fun theCameraTileTakesAPhotoIntoTheMediaStore() {
        HostMediaStore.install()
        val id = page.post("selectPhoto")
        val grid = page.waitFor { sheet()?.dialog?.findViewById<RecyclerView>(R.id.recycler_gallery) }
        page.waitFor { grid.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        val answer = page.answer(id)["data"].asString
        assertTrue(page.messages.any { it.startsWith("permission: android.permission.CAMERA") })
        assertTrue(page.messages.any { it.contains("action=android.media.action.IMAGE_CAPTURE;") })
        val photo = HostMediaStore.images.single()
        assertEquals("Pictures/XCS", photo.relativePath)
        assertEquals("/localhost/content://media/external/images/media/${photo.id}?xcstest.jpg", answer)
        page.host.settle()
        assertNull(sheet())
    }

    @Test
    fun closingTheSheetAnswersMinus1() {
        HostMediaStore.install()
        val id = page.post("selectPhoto")
        page.waitFor { sheet()?.dialog?.findViewById<View>(R.id.iv_close) }.performClick()
        val answer = page.answer(id)
        assertEquals(-1, answer["code"].asInt)
        page.host.settle()
        assertNull(sheet())
        assertEquals(1, page.answers().size)
    }
}
