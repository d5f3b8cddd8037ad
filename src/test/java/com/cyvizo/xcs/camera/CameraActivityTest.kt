package com.cyvizo.xcs.camera

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cyvizo.xcs.R
import com.cyvizo.xcs.dialog.CodeErrorDialog
import com.cyvizo.xcs.start.RecordingWebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** xnative takePicture / correctPicture: the work-area photo, its correction, and sending it to a computer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CameraActivityTest {
    private val page = CameraPage()
    private val points = listOf(listOf(0, 0), listOf(120, 0), listOf(120, 90), listOf(0, 90))

    /** The computer's side of the QR pairing: answers each upload with [uploadCode]. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val uploads = CopyOnWriteArrayList<String>()
    private var uploadCode = 0

    @Before
    fun setUp() {
        server.createContext("/upload") { exchange ->
            uploads.add(exchange.requestHeaders.getFirst("utoken") + " " + String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1))
            val body = """{"code":$uploadCode}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        CorrectHelper.clearLocalQrCodeInfo()
    }

    @After
    fun tearDown() = server.stop(0)

    /** takePicture for device "F1" and SN "SN1"; the camera screen it opens. */
    private fun takePicture(corners: Any = points): Pair<Int, CameraActivity> {
        page.grantCamera()
        val id = page.post("xnative", "takePicture", 120, 90, "F1", 10, 10, corners, "SN1")
        assertTrue(page.messages.contains("intent: #Intent;component=com.cyvizo.xcs/.camera.CameraActivity;end requestCode=140"))
        return id to page.launched()
    }

    /** Hands a shot in where CameraX would save it, and waits for its correction. */
    private fun shoot(camera: CameraActivity): CorrectPhotoFragment {
        val shot = CameraPage.photo(CorrectHelper.takePictureBufferPath())
        (page.screen(camera) as CameraFragment).onPhotoSaved(shot)
        val correct = page.waitFor { page.screen(camera) as? CorrectPhotoFragment }
        page.waitFor { CorrectHelper.currentCorrectResult }
        page.host.settle()
        return correct
    }

    @Test
    fun aShotIsCorrectedAndInsertedIntoTheCanvas() {
        val (id, camera) = takePicture()
        val correct = shoot(camera)
        assertTrue(CorrectHelper.currentCorrectResult!!.resultFlag)
        val view = correct.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ll_correct_type2).visibility)

        view.findViewById<View>(R.id.btn_insert_canvas).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        page.returnResult(camera)
        val image = page.localFile(page.answer(id)["data"].asJsonObject["imagePath"].asString)
        assertEquals(File(CorrectHelper.correctFilePath()), image)
        assertTrue(image.length() > 0)
        assertTrue("the shot is kept beside it", File(CorrectHelper.takePictureFilePath()).isFile)
    }

    @Test
    fun aDeniedCameraOrBackAnswersEmpty() {
        // the camera permission is asked for and denied
        val denied = page.post("xnative", "takePicture", 120, 90, "F1", 10, 10, points, "SN1")
        val first = page.launched<CameraActivity>()
        val request = shadowOf(first).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        page.host.settle()
        page.returnResult(first)
        assertEquals("", page.answer(denied)["data"].asString)

        // granted, the camera screen shows; back leaves it
        val (id, camera) = takePicture()
        assertTrue(page.screen(camera) is CameraFragment)
        camera.onBackPressedDispatcher.onBackPressed()
        page.host.settle()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).resultCode)
        page.returnResult(camera)
        assertEquals("", page.answer(id)["data"].asString)
    }

    @Test
    fun aShotThatCannotBeCorrectedOffersToShootAgain() {
        // the page's work-area corners are not numbers: the photo can't be corrected
        val (_, camera) = takePicture(listOf(listOf("a", "b")))
        val shot = CameraPage.photo(CorrectHelper.takePictureBufferPath())
        (page.screen(camera) as CameraFragment).onPhotoSaved(shot)
        val correct = page.waitFor { page.screen(camera) as? CorrectPhotoFragment }
        val failed = page.waitFor { correct.childFragmentManager.fragments.filterIsInstance<FailDialogFragment>().firstOrNull() }
        assertFalse(CorrectHelper.currentCorrectResult!!.resultFlag)

        (failed.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        page.host.settle()
        assertTrue(page.screen(camera) is CameraFragment)
    }

    @Test
    fun correctPictureCorrectsTheLastPhotoOfTheDevice() {
        // no photo of this device yet: ""
        val none = page.post("xnative", "correctPicture", 120, 90, "F1", 10, 10, points, "SN2")
        assertEquals("", page.answer(none)["data"].asString)

        CameraPage.photo(CorrectHelper.takePictureFilePath())
        val id = page.post("xnative", "correctPicture", 120, 90, "F1", 10, 10, points, "SN2")
        val corrected = page.localFile(page.answer(id)["data"].asString)
        assertEquals(File(CorrectHelper.correctFilePath()), corrected)
        assertTrue(corrected.length() > 0)
    }

    private fun qrPayload(sn: String) = Base64.encodeToString(
        """{"uToken":"tok","url":"/upload","sn":"$sn","id":"42","baseUrl":"http://127.0.0.1:${server.address.port}"}""".toByteArray(),
        Base64.NO_WRAP
    )

    /** A form field of the upload: its name, headers, then its value. */
    private fun field(name: String, value: String) = Regex("name=\"$name\"[\\s\\S]*?\r\n\r\n$value\r\n")

    @Test
    fun thePhotoIsSentToThePairedComputer() {
        val (_, camera) = takePicture()
        val correct = shoot(camera)
        page.connectNetwork()

        // no computer paired yet: scan its QR code; the upload goes to the address it gives
        correct.requireView().findViewById<View>(R.id.btn_scan_qr).performClick()
        val scan = page.waitFor { page.screen(camera) as? QrCodeScanFragment }
        scan.handleResult(qrPayload("SN1"))
        page.waitFor { page.screen(camera) as? CorrectPhotoFragment }
        assertEquals(1, uploads.size)
        assertTrue(uploads[0].startsWith("tok "))
        assertTrue(field("sn", "SN1").containsMatchIn(uploads[0]) && field("id", "42").containsMatchIn(uploads[0]))
        val photo = String(File(CorrectHelper.correctBufferFilePath()).readBytes(), Charsets.ISO_8859_1)
        assertTrue("the corrected photo is sent", photo.length > 100 && uploads[0].contains(photo))
        assertTrue("the computer is remembered", CorrectHelper.getLocalQrCodeInfo()!!.contains("\"sn\":\"SN1\""))

        // the paired computer answers a failure: the pairing is dropped
        uploadCode = 1
        (page.screen(camera) as CorrectPhotoFragment).requireView().findViewById<View>(R.id.btn_scan_qr).performClick()
        page.waitFor { if (uploads.size == 2) true else null }
        page.waitFor { page.screen(camera) as? CorrectPhotoFragment }
        assertFalse(CorrectHelper.hasLocalQrCodeInfo())
    }

    @Test
    fun aQrCodeOfAnotherDeviceOrNotOursShowsTheCodeError() {
        val (id, camera) = takePicture()
        val correct = shoot(camera)
        page.connectNetwork()
        correct.requireView().findViewById<View>(R.id.btn_scan_qr).performClick()
        val scan = page.waitFor { page.screen(camera) as? QrCodeScanFragment }

        for (code in listOf(qrPayload("OTHER"), "not a payload")) {
            scan.handleResult(code)
            page.host.settle()
            val dialog = scan.childFragmentManager.findFragmentByTag("codeErrorDialog") as CodeErrorDialog
            assertTrue(dialog.isAdded)
            dialog.requireView().findViewById<View>(R.id.btn_code_cancel).performClick()
            page.host.settle()
        }
        assertTrue(uploads.isEmpty())
        assertNull(scan.childFragmentManager.findFragmentByTag("PicTransmitFragment"))

        // "switch device" gives up the photo
        scan.handleResult(qrPayload("OTHER"))
        page.host.settle()
        (scan.childFragmentManager.findFragmentByTag("codeErrorDialog") as CodeErrorDialog)
            .requireView().findViewById<View>(R.id.btn_switch_device).performClick()
        page.returnResult(camera)
        assertEquals("", page.answer(id)["data"].asString)
    }
}
