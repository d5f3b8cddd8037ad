// Stand-in for the platform's PDF renderer (pdfium behind android.graphics.pdf.PdfProcessor), which
// Robolectric, the app's host here, does not have. Robolectric puts this shadow in its place (see
// src/test/resources/robolectric.properties), so PdfRenderer as PdfUtil uses it runs: the pages are
// counted from the file's page objects and sized by its first MediaBox; a page renders as plain white.
package com.cyvizo.xcs.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var pageCount = 0
    private var width = 0
    private var height = 0

    @Implementation
    fun __constructor__() {
    }

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        pageCount = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
        val box = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]").find(text)
            ?.groupValues?.drop(1)?.map { it.toFloat() } ?: listOf(0f, 0f, 612f, 792f)
        width = (box[2] - box[0]).toInt()
        height = (box[3] - box[1]).toInt()
    }

    @Implementation
    fun getNumPages(): Int = pageCount

    @Implementation
    fun getPageWidth(pageNum: Int): Int = width

    @Implementation
    fun getPageHeight(pageNum: Int): Int = height

    @Implementation
    fun retainPage(pageNum: Int) {
    }

    @Implementation
    fun releasePage(pageNum: Int) {
    }

    @Implementation
    fun renderPage(pageNum: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, isForPrinting: Boolean) {
        bitmap.eraseColor(Color.WHITE)
    }

    @Implementation
    fun ensurePdfDestroyed() {
    }
}
