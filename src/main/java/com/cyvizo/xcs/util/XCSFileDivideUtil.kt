/*
 * Copies an XCS text file into a temp directory, moving each embedded base64 value into its own
 * numbered text file and writing a web path to that file in its place. divideXcsFile reads the
 * source in chunks into a growing buffer. For each "base64" key it writes everything up to the key
 * plus the replacement path, hands the value to writeFile and keeps the unwritten tail for later
 * chunks. It returns the absolute path of the rewritten copy.
 */
package com.cyvizo.xcs.util

import com.cyvizo.xcs.FilePathHelper
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object XCSFileDivideUtil {

    @Throws(IOException::class)
    fun divideXcsFile(xcsPath: String, tempDir: String): String {
        val fin = FileInputStream(xcsPath)
        val ir = InputStreamReader(fin, "UTF-8")
        val br = BufferedReader(ir)

        val cbuf = CharArray(1024 * 100)
        val outF = File("$tempDir/xcs-copy.xcs")
        val dir = File(tempDir)
        // An existing temp directory is emptied first so image files from an earlier run don't mix
        // with this run; only its direct children are deleted.
        if (!dir.exists()) {
            dir.mkdirs()
        } else {
            val listFS = dir.listFiles()
            for (f in listFS) {
                f.delete()
            }
            dir.deleteOnExit()
            dir.mkdirs()
        }
        if (outF.exists()) {
            outF.delete()
        }
        outF.createNewFile()
        val fout = FileOutputStream(outF)
        val ow = OutputStreamWriter(fout)
        val out = BufferedWriter(ow)
        try {

        val base64LongKey = "\"base64\":\""
        val base64EndKey = "\",\""
        val origin = StringBuilder()
        // number of extracted images

        var index = 0
        var count = br.read(cbuf)
        while (count > 0) {
            val str = String(cbuf, 0, count)

            // A key or its closing marker may straddle a chunk boundary, so text stays in origin
            // until both markers are found together.
            origin.append(str)

            // check origin string
            var longIndex = origin.indexOf(base64LongKey)

            // Example: origin {"a":1,"base64":"XXXX","b":2} gives longIndex 7 and endIndex 21. The
            // copy receives {"a":1,"base64":" and the path of image-1.txt, image-1.txt gets XXXX,
            // and origin keeps ","b":2}, which starts with the closing marker.
            if (longIndex > 0) {
                var endIndex = origin.indexOf(base64EndKey, longIndex)
                while (endIndex > longIndex) {
                    index++
                    val tempName = "image-$index.txt"
                    // write begin up to the base64 key
                    out.write(origin.substring(0, longIndex))

                    // write base64 key
                    out.write(base64LongKey)
                    // write path
                    out.write(FilePathHelper.localPathToWebPath("$tempDir/$tempName"))
                    // write base64 data to temp file
                    val tempData = origin.substring(longIndex + base64LongKey.length, endIndex)
                    val tempPath = "$tempDir/$tempName"
                    writeFile(tempPath, tempData)
                    // keep the rest for further processing
                    val remain = origin.substring(endIndex)
                    origin.clear()
                    origin.append(remain)
                    out.flush()

                    longIndex = origin.indexOf(base64LongKey)
                    if (longIndex == -1) {
                        longIndex = 0
                    }
                    endIndex = origin.indexOf(base64EndKey, longIndex)
                }
            }
            count = br.read(cbuf)
        }

        // Whatever follows the last replaced value, including any text that never contained the
        // key, is written unchanged at the end.
        out.write(origin.toString())
        out.flush()
        } finally {
        try {
            fin.close()
            ir.close()
            br.close()
            fout.close()
            ow.close()
            out.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }
        }
        println("finish copy file")
        return outF.absolutePath
    }

    @Throws(IOException::class)
    private fun writeFile(path: String, data: String) {
        val fout = FileOutputStream(path)
        val ow = OutputStreamWriter(fout)
        val out = BufferedWriter(ow)

        try {
        out.write(data)
        out.flush()
        } finally {
        fout.close()
        ow.close()
        out.close()
        }
    }
}
