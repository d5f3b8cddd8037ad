package com.cyvizo.mbservice.file

import android.content.Intent
import android.net.Uri
import com.cyvizo.mbservice.Page
import com.cyvizo.xcs.start.RecordingWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MBServiceFileTest {
    private var pickerAnswer = "cancel"
    private val page = Page { pickerAnswer }
    private val root = page.host.activity.getExternalFilesDir("")!!

    private fun call(method: String, params: Any? = null) = page.call("file", method, params)
    private fun bytes(answer: com.google.gson.JsonObject) =
        answer["data"].asJsonArray.map { it.asByte }.toByteArray()

    @Test
    fun localFiles() {
        assertEquals(root.path, call("getBasicLocalPath")["data"].asString)
        val dir = "$root/j1"
        call("mkdir", mapOf("dirPath" to dir))
        assertTrue(call("writeFile", mapOf("filePath" to "$dir/a.bin", "data" to mapOf("data" to listOf(1, 2, 200))))["data"].asBoolean)
        call("writeFile", mapOf("filePath" to "$dir/b.txt", "data" to mapOf("data" to "hi".toByteArray().toList())))
        assertArrayEquals(byteArrayOf(1, 2, -56), File("$dir/a.bin").readBytes())

        val listed = call("listDir", mapOf("path" to dir))["data"].asJsonArray.map { it.asJsonObject }
        assertEquals(setOf("$dir/a.bin" to "file", "$dir/b.txt" to "file"), listed.map { it["path"].asString to it["type"].asString }.toSet())
        assertArrayEquals("hi".toByteArray(), bytes(call("readFile", mapOf("filePath" to "$dir/b.txt"))))
        assertTrue(call("exists", mapOf("filePath" to "$dir/a.bin"))["data"].asBoolean)
        val info = call("fileInfo", mapOf("path" to "$dir/a.bin"))["data"].asJsonObject
        assertEquals(listOf("file", "a.bin", "3"), listOf(info["type"].asString, info["name"].asString, info["length"].asString))
        val md5 = MessageDigest.getInstance("MD5").digest(byteArrayOf(1, 2, -56)).joinToString("") { "%02x".format(it) }
        assertEquals(md5, call("md5", mapOf("filePath" to "$dir/a.bin"))["data"].asString)

        call("copyFile", mapOf("filePath" to "$dir/a.bin", "destPath" to "$dir/sub/c.bin"))
        call("rename", mapOf("oldPath" to "$dir/sub/c.bin", "fileName" to "d.bin"))
        assertArrayEquals(byteArrayOf(1, 2, -56), File("$dir/sub/d.bin").readBytes())
        call("remove", mapOf("path" to "$dir/sub"))
        assertEquals(false, File("$dir/sub").exists())
    }

    @Test
    fun missingParamsAndPathsAreErrorAnswers() {
        val noParams = call("readFile")
        val otherParam = call("readFile", mapOf("path" to "x"))
        val noFile = call("readFile", mapOf("filePath" to "$root/none"))
        val noDir = call("listDir", mapOf("path" to "$root/none"))
        val unknown = call("nothing", mapOf("a" to 1))
        assertEquals(listOf(1, 1, 1, 1, 1), listOf(noParams, otherParam, noFile, noDir, unknown).map { it["code"].asInt })
        assertTrue(noParams["error"].asString, noParams["error"].asString.contains("Params is null"))
        assertTrue(otherParam["error"].asString.contains("There is no param named filePath"))
        assertTrue(noFile["error"].asString.contains("does not exist") || noFile["error"].asString.contains("dose not exist"))
    }

    @Test
    fun bundledAssets() {
        val dest = "$root/lang"
        call("mkdir", mapOf("dirPath" to dest))
        assertTrue(call("copyAsset", mapOf("assetPath" to "l10n", "destPath" to dest))["data"].asBoolean)
        val en = page.host.activity.assets.open("l10n/en.json").readBytes()
        assertArrayEquals(en, File("$dest/en.json").readBytes())
        val material = page.host.activity.assets.open("material.json").readBytes()
        assertArrayEquals(material, bytes(call("readAsset", mapOf("assetPath" to "material.json"))))
        assertEquals(1, call("uncompressAsset", mapOf("assetPath" to "none.zip", "extractPath" to "$root/x"))["code"].asInt)
    }

    @Test
    fun compressAndUncompressAFolderWithProgress() {
        val folder = File(root, "proj").apply { mkdirs() }
        File(folder, "a.txt").writeText("first")
        File(folder, "sub").mkdirs()
        val data = ByteArray(5000) { (it * 7).toByte() }
        File(folder, "sub/b.bin").writeBytes(data)

        assertTrue(call("compressFile", mapOf("filePath" to folder.path))["data"].asBoolean)
        val zip = File(root, "proj.zip")
        assertTrue(zip.isFile)
        val out = File(root, "out").apply { mkdirs(); File(this, "old.txt").writeText("old") }
        assertTrue(call("uncompressFile", mapOf("filePath" to zip.path, "extractPath" to out.path, "removeOriginal" to true))["data"].asBoolean)

        assertEquals("first", File(out, "proj/a.txt").readText())
        assertArrayEquals(data, File(out, "proj/sub/b.bin").readBytes())
        assertEquals(false, File(out, "old.txt").exists())
        val compress = page.events("file", "compressProgress")
        assertTrue(compress.all { it["filePath"].asString == folder.path })
        assertEquals(100f, compress.last()["progress"].asFloat)
        assertEquals(listOf(50f, 100f), page.events("file", "uncompressProgress").map { it["progress"].asFloat })

        // an archive that lists its folders as entries of their own
        val withFolders = File(root, "folders.zip")
        ZipOutputStream(withFolders.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("d/"))
            zip.putNextEntry(ZipEntry("d/c.txt"))
            zip.write("third".toByteArray())
        }
        assertTrue(call("uncompressFile", mapOf("filePath" to withFolders.path, "extractPath" to out.path))["data"].asBoolean)
        assertEquals("third", File(out, "d/c.txt").readText())
        assertEquals(100f, page.events("file", "uncompressProgress").last()["progress"].asFloat)
    }

    @Test
    fun pickersAnswerWithTheChosenFiles() {
        val picked = File(page.host.activity.cacheDir, "picked.txt").apply { writeText("chosen") }
        pickerAnswer = "ok content://com.cyvizo.xcs.fileProvider/cache/picked.txt"
        val files = call("openFilePicker", mapOf("mimeTypes" to listOf("text")))["data"].asJsonArray
        assertEquals("chosen", File(files[0].asString).readText())
        assertTrue(page.messages.any { it.startsWith("intent: ") && it.contains(Intent.ACTION_OPEN_DOCUMENT) && it.contains("requestCode=1000") })

        pickerAnswer = "cancel"
        assertEquals(0, call("openGallery", mapOf("mimeTypes" to listOf("image")))["data"].asJsonArray.size())
        assertTrue(page.messages.any { it.startsWith("intent: ") && it.contains(Intent.ACTION_PICK) && it.contains("requestCode=1001") })
        assertTrue(picked.exists())
    }

    @Test
    fun shareFileStartsTheShareIntent() {
        val file = File(root, "share.txt").apply { writeText("shared") }
        assertEquals(0, call("shareFile", mapOf("filePath" to file.path))["code"].asInt)
        val intent = shadowOf(page.host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("shared", page.host.activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
