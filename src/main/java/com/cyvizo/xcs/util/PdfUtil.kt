/*
 * Renders the pages of a PDF in order to PNG files named page-N.png inside a subfolder of
 * outputDir that takes the PDF's base name, and returns their absolute paths. Opening the file and
 * the renderer happens outside the try, so failures there reach the caller, while a failure on a
 * page is printed and the paths written so far are returned.
 */
package com.cyvizo.xcs.util

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream

// Function to convert PDF to PNG images
fun convertPdfToPng(pdfFile: File, outputDir: File): Array<String> {
    val fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
    val pdfRenderer = PdfRenderer(fileDescriptor)
    var bitmap: Bitmap? = null
    val outputImgDir = File(outputDir, pdfFile.nameWithoutExtension)
    if(!outputImgDir.exists()) {
        outputImgDir.mkdirs()
    }
    val result: MutableList<String> = mutableListOf()
    try {
        for (pageIndex in 0 until pdfRenderer.pageCount) {
            val page = pdfRenderer.openPage(pageIndex)
            try {
                // PdfRenderer page sizes are in points, so the bitmap has one pixel per point.
                bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                page.render(bitmap!!, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // Save the bitmap as PNG
                val outputFile = File(outputImgDir, "page-${pageIndex}.png")
                val fileOutputStream = FileOutputStream(outputFile)
                try {
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                } finally {
                    fileOutputStream.close()
                }
                result.add(outputFile.absolutePath)
            } finally {
                // PdfRenderer allows only one open page at a time, so each page must be closed
                // before the next openPage.
                page.close()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }finally {
        bitmap?.recycle()
        pdfRenderer.close()
        fileDescriptor.close()
    }
    return result.toTypedArray()
}
