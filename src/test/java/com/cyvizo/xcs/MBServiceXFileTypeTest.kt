package com.cyvizo.xcs

import android.net.Uri
import com.cyvizo.xcs.rpc.FileHelperRpcExtendTest.Companion.pngBytes
import com.cyvizo.xcs.rpc.HostMediaStore
import com.cyvizo.xcs.rpc.XFilePage
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.FileUriUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** openDialog's pickers and the picked file's answer from the Activity results that xfile handles. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MBServiceXFileTypeTest {
    private var pick = "cancel"
    private var beforeAnswer: () -> Unit = {}
    private val page = XFilePage { beforeAnswer(); pick }

    private fun openDialog(type: Int) = page.answer(page.post("openDialog", mapOf("type" to type)))

    private fun intent(requestCode: Int) = page.messages.last { it.startsWith("intent:") && it.endsWith("requestCode=$requestCode") }

    @Test
    fun aProjectPickedInTheSystemPickerIsCopiedIntoTheApp() {
        val picked = page.file("elsewhere/Plan.xcs", "{\"plan\":1}")
        pick = "ok " + FileUriUtil.getUri(page.activity, picked)
        val path = openDialog(3)["data"].asString
        assertTrue(intent(130).contains("action=android.intent.action.OPEN_DOCUMENT;"))
        assertTrue(path, path.startsWith("localhost/" + File(page.root, "project/upload").path))
        assertEquals("{\"plan\":1}", File(path.removePrefix("localhost/")).readText())
    }

    @Test
    fun otherPickedFilesComeBackAsTheirServicePathWithTheirType() {
        val uri = FileUriUtil.getUri(page.activity, page.file("elsewhere/photo.png", "png"))
        pick = "ok $uri"
        assertEquals("/localhost/$uri?xcstest.png", openDialog(4)["data"].asString)
        assertEquals("/localhost/$uri?xcstest.png", openDialog(2)["data"].asString)
        assertTrue(intent(120).contains("action=android.intent.action.GET_CONTENT;"))
        pick = "cancel"
        assertEquals(0, openDialog(1)["data"].asJsonObject.size())
        assertEquals(0, openDialog(2)["data"].asJsonObject.size())
    }

    @Test
    fun anAlbumImageComesBackAsItsServicePath() {
        HostMediaStore.install()
        val image = HostMediaStore.add("cat.png", pngBytes(4, 4))
        pick = "ok $image"
        assertEquals("/localhost/$image?xcstest.png", openDialog(1)["data"].asString)
        assertTrue(intent(100).contains("action=android.intent.action.PICK;"))
    }

    @Test
    fun theCameraPhotoIsAnsweredWithTheUriItWasWrittenTo() {
        val photo = pngBytes(8, 8)
        var output: Uri? = null
        beforeAnswer = {
            // the camera app writes the photo where the intent tells it to
            val intent = page.messages.last { it.contains("IMAGE_CAPTURE") }
            output = Uri.parse(intent.substringAfter(" output=").substringBefore(" requestCode"))
            File(page.root, "picture/" + output!!.lastPathSegment).writeBytes(photo)
        }
        pick = "ok"
        val answer = openDialog(0)["data"].asString
        assertTrue(page.messages.any { it.contains("action=android.media.action.IMAGE_CAPTURE;") && it.endsWith("requestCode=101") })
        assertEquals("/localhost/$output?xcstest.jpg", answer)
        // the Uri is the app's own picture file
        assertEquals(output, FileUriUtil.getUri(page.activity, File(page.root, "picture/" + output!!.lastPathSegment)))
    }
}
