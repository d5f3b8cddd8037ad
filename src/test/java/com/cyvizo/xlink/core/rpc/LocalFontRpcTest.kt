package com.cyvizo.xlink.core.rpc

import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.FilePathUtil
import com.cyvizo.xlink.core.util.FileUtil
import com.cyvizo.xlink.core.util.PageLog
import com.cyvizo.xlink.core.util.request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LocalFontRpcTest {
    private val page = PageLog()
    private val host = PageHost(page)

    private fun urls(id: Int) = page.answer(id)!!["data"].asJsonArray.map { it.asString }.toSet()

    private fun url(file: File) = FilePathHelper.baseUrl + File.separator + file.absolutePath

    @Test
    fun theAppsFontsAreListedAsUrls() {
        val fonts = File(FilePathUtil.getAppFontsFilePath()).apply { mkdirs() }
        val font = File(fonts, "a.ttf").apply { writeText("font") }
        File(fonts, "MiuiEx-Light.ttf").writeText("font")
        host.post(request(1, "xfont", "getFontPaths", "[]"))

        assertEquals(setOf(url(font)), urls(1))
    }

    @Test
    fun aFoldersFontFilesAreListedAsUrls() {
        val folder = File(FileUtil.getAppRootPth(host.activity), "custom").apply { mkdirs() }
        val kept = listOf("A.TTF", "b.otf", "c.ttc", "d.otc").map { File(folder, it).apply { writeText("font") } }
        File(folder, "e.txt").writeText("text")
        File(folder, "f.ttf").mkdir()
        host.post(request(1, "xfont", "getC10sCustomFonts", """["localhost/${folder.absolutePath}"]"""))
        host.post(request(2, "xfont", "getC10sCustomFonts", "[]"))

        assertEquals(kept.map { url(it) }.toSet(), urls(1))
        assertEquals(1, page.answer(2)!!["code"].asInt)
    }
}
