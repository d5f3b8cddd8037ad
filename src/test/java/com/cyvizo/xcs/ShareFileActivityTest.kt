package com.cyvizo.xcs

import android.Manifest
import android.content.Intent
import android.net.Uri
import com.cyvizo.xcs.rpc.NativePage
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.FilePathUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ShareFileActivityTest {
    private val page = NativePage()
    private val app get() = page.activity.application

    /** Hands [intent] to ShareFileActivity as Android would; answers the intent it started. */
    private fun share(intent: Intent): Intent {
        val controller = Robolectric.buildActivity(ShareFileActivity::class.java, intent.setClass(app, ShareFileActivity::class.java)).setup()
        page.host.settle()
        assertTrue(controller.get().isFinishing)
        return shadowOf(controller.get()).nextStartedActivity
    }

    /** A file another app shares through its content provider. */
    private fun offered(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://com.example.gallery/files/$name").also {
            shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
        }

    @Test
    fun aSharedPngLandsInThePictureFolderAndReachesThePage() {
        File(FilePathUtil.getAppPicFilePath()).apply { mkdirs() }.resolve("old.png").writeText("old")

        val open = share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, offered("cat.png", byteArrayOf(7, 8))))

        val path = open.getStringExtra("path")!!
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(File(FilePathUtil.getAppPicFilePath(), "cat.png").absolutePath, path)
        assertEquals(listOf<Byte>(7, 8), File(path).readBytes().toList())
        assertEquals(listOf("cat.png"), File(FilePathUtil.getAppPicFilePath()).list()!!.toList())

        // MainActivity (singleTask, already running) got it as a new intent
        val handed = page.messages.single { it.contains("callOpenFileHandler") }
        assertTrue(handed, handed.contains("cat.png?xcstest.png"))
    }

    @Test
    fun aFontLandsInTheFontsFolderAndAnUnknownShareOpensTheAppWithoutAFile() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val font = File(app.cacheDir, "My Font.ttf").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val opened = share(Intent(Intent.ACTION_VIEW, Uri.fromFile(font)))

        val kept = File(FilePathUtil.getAppFontsFilePath(), "My Font.ttf")
        assertEquals(kept.absolutePath, opened.getStringExtra("path"))
        assertEquals(listOf<Byte>(1, 2, 3), kept.readBytes().toList())

        val refused = share(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/a.png")))
        assertEquals("", refused.getStringExtra("path"))
        assertEquals(app.getString(R.string.not_support), ShadowToast.getTextOfLatestToast())
        assertFalse(File(FilePathUtil.getAppPicFilePath(), "a.png").exists())
    }
}
