package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.JsonParser
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/** xfile's file I/O, archives, image files, sharing and the calibration manifest. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class FileHelperRpcExtendTest {
    private val page = XFilePage()

    @Test
    fun filesAreWrittenReadCopiedAndRemoved() {
        val text = File(page.root, "io/a.txt").apply { parentFile.mkdirs() }.path
        assertTrue(page.call("write", "localhost/$text", "hello", true)["data"].asBoolean)
        assertEquals("hello", page.call("read2String", text)["data"].asString)
        page.call("appendFileSync", text, " tail", false)
        page.call("appendFileSync", text, "head ", true)
        assertEquals("head hello tail", File(text).readText())

        val copy = File(page.root, "io/sub/b.txt").path
        page.call("copyFile", text, copy)
        assertEquals(1, page.call("copyFile", File(page.root, "io/none.txt").path, copy + ".none")["code"].asInt)
        assertEquals(listOf("a.txt", "sub"), page.call("readdirSync", File(text).parent)["data"].asJsonArray.map { it.asString }.sorted())
        val stat = page.call("statFile", copy)["data"].asJsonObject
        assertEquals(15, stat["size"].asInt)
        assertTrue(stat["isFile"].asBoolean)
        assertEquals(md5(File(copy)), page.call("calculateMd5", copy)["data"].asString)
        assertEquals(30, page.call("getFilesSize", listOf(text, copy, "/no/such"))["data"].asInt)

        page.call("save", File(page.root, "io/saved.txt").path, "c2F2ZWQ=")
        assertEquals("c2F2ZWQ=", page.call("read", File(page.root, "io/saved.txt").path)["data"].asString)
        val temporary = page.call("copyFileToTemporaryPath", text)["data"].asString
        assertEquals("head hello tail", File(temporary.removePrefix("localhost/")).readText())
        // tool changes (M6) are kept only in the last part
        val parts = listOf(page.file("io/p1.nc", "G0\nM6 T1\n"), page.file("io/p2.nc", "M6 T2\n"))
        page.call("combineFiles", parts.map { it.path }, File(page.root, "io/all.nc").path)
        assertEquals("G0\n T1\nM6 T2\n", File(page.root, "io/all.nc").readText())

        page.call("delete", File(copy).parent)
        assertFalse(page.call("exists", copy)["data"].asBoolean)
        page.call("emptyDirSync", File(text).parent)
        assertEquals(0, File(text).parentFile.list()!!.size)
    }

    @Test
    fun zipFilesThenUnzipGivesTheSameFiles() {
        val a = page.file("zip/in/a.txt", "alpha")
        val b = page.file("zip/in/b.bin", "beta")
        val zip = File(page.root, "zip/out.zip")
        assertTrue(page.call("zipFiles", listOf(a.path, "localhost/" + b.path), zip.path)["data"].asBoolean)

        val dest = File(page.root, "zip/unzipped")
        assertEquals(dest.path, page.call("unzipFile", zip.path, dest.path)["data"].asString)
        assertEquals("alpha", File(dest, "a.txt").readText())
        assertEquals("beta", File(dest, "b.bin").readText())
        assertFalse("the archive is removed once unpacked", zip.exists())
    }

    @Test
    fun unzipOfAFileThatIsNotAZipAnswersMinus1001() {
        val notZip = page.file("zip/not.zip", "plain text, no archive")
        val answer = page.call("unzipFile", notZip.path, "")
        assertEquals(-1001, answer["code"].asInt)
    }

    @Test
    fun folderArchivesHoldTheFilesUnderTheirRelativeNames() {
        val one = page.file("arc/src/one.txt", "1")
        page.file("arc/src/deep/two.txt", "2")
        val zip = File(page.root, "arc/folder.zip")
        page.call("createZipFile", one.parent, zip.path)
        assertEquals(listOf("deep/two.txt", "one.txt"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() })

        // the tar holds the whole folder of the first path given
        val tar = File(page.root, "arc/folder.tar")
        page.call("createTarFile", listOf(one.path), tar.path)
        val names = TarArchiveInputStream(tar.inputStream()).use { t ->
            generateSequence { t.nextEntry }.map { it.name }.toList().sorted()
        }
        assertEquals(listOf("deep/two.txt", "one.txt"), names)
    }

    @Test
    fun imagesAreSavedMeasuredResizedAndCompressed() {
        val png = File(page.root, "img/in.png").apply { parentFile.mkdirs() }
        val base64 = Base64.getEncoder().encodeToString(pngBytes(40, 20))
        page.call("saveImage", png.path, "data:image/png;base64,$base64")
        assertArrayEquals(pngBytes(40, 20), png.readBytes())

        val size = page.call("getImagePixelSize", png.path)["data"].asJsonObject
        assertEquals(40, size["width"].asInt)
        assertEquals(20, size["height"].asInt)

        val resized = File(page.root, "img/resized.jpg")
        assertTrue(page.call("resizeAndSaveImage", png.path, resized.path, 30, 30)["data"].asBoolean)
        val out = ImageIO.read(resized)
        assertEquals(30, out.width)
        assertEquals(30, out.height)

        val compressed = File(page.root, "img/small.jpg")
        assertEquals("localhost/" + compressed.path, page.call("compressImage", png.path, compressed.path, 0.5)["data"].asString)
        assertEquals(40, ImageIO.read(compressed).width)
        assertEquals(-1, page.call("compressImage", page.file("img/bad.png", "no image").path, compressed.path)["code"].asInt)

        HostMediaStore.install()
        assertTrue(page.call("saveImageToAlbum", png.path)["data"].asBoolean)
        val album = HostMediaStore.images.single()
        assertEquals("DCIM", album.relativePath)
        assertEquals(40, ImageIO.read(album.file).width)
    }

    @Test
    fun shareFileStartsTheShareSheetWithTheFile() {
        val file = page.file("share/notes.txt", "shared")
        assertTrue(page.call("shareFile", "localhost/" + file.path)["data"].asBoolean)
        val intent = page.messages.single { it.startsWith("intent:") }
        assertTrue(intent, intent.contains("action=android.intent.action.SEND;"))
        assertTrue(intent, intent.contains("type=text/plain;"))
        assertTrue(intent, intent.contains("S.android.intent.extra.TITLE=notes.txt;"))
    }

    @Test
    fun theCalibrationManifestHoldsTheGivenValues() {
        val answer = page.call("configureCorrectGcodeManifest", 10, "12.5", "0.75", "-3")["data"].asJsonObject
        assertEquals("originalData/", answer["relateOriginalDataFoler"].asString)
        assertEquals("gcode_original.txt", answer["relateGcodePath"].asString)
        val manifest = File(page.root, "originalData/" + answer["manifestName"].asString)
        val json = JsonParser.parseString(manifest.readText()).asJsonObject
        assertEquals(10, json["laserPower"].asInt)
        assertEquals(12.5, json["focalLen"].asDouble, 0.0)
        assertEquals(0.75, json["offsetX"].asDouble, 0.0)
        assertEquals(-3.0, json["offsetY"].asDouble, 0.0)
        // the G-code it names is there, its moves one square outline
        val gcode = File(manifest.parentFile, answer["relateGcodePath"].asString)
        assertEquals(1, page.call("genGcodeToPoints", "localhost/${gcode.path}", service = "xwasm")["data"].asJsonObject["fileCount"].asInt)
        assertEquals("[[10.0,10.0],[50.0,10.0],[50.0,50.0],[10.0,50.0],[10.0,10.0]]", File(gcode.parent, "gcodePoints/point0.json").readText())

        // a 20 W laser takes the other template
        page.call("configureCorrectGcodeManifest", 20, "9", "1", "2")
        assertEquals(20, JsonParser.parseString(manifest.readText()).asJsonObject["laserPower"].asInt)
    }

    private fun md5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    companion object {
        fun pngBytes(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
    }
}
