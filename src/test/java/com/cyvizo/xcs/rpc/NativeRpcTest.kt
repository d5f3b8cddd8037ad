package com.cyvizo.xcs.rpc

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xcs.R
import com.cyvizo.xcs.fragment.WebViewFragment
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xlink.core.util.FileUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NativeRpcTest {
    private val page = NativePage()
    private val activity get() = page.activity
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/doc.txt") { ex ->
            val body = "hello".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /** Every intent MainActivity started, oldest first (Robolectric's record, extras included). */
    private fun started(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun copyToPasteboardThenPasteAnswersTheSameText() {
        assertEquals("", page.call("pasteFromPasteboard")["data"].asString)
        assertFalse(page.call("pasteboardHaveContent")["data"].asBoolean)

        page.post("copyToPasteboard", "hi there")

        assertTrue(page.call("pasteboardHaveContent")["data"].asBoolean)
        val pasted = page.call("pasteFromPasteboard")["data"].asJsonObject
        assertEquals("text", pasted["type"].asString)
        assertEquals("hi there", pasted["content"].asString)
    }

    @Test
    fun openWebInAppShowsThePageInsideTheAppWithItsOwnBridge() {
        val url = "$base/help"
        assertEquals("1", page.call("openWebInApp", url)["data"].asString)

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentFl) as WebViewFragment
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragmentFl).visibility)
        assertEquals(url, shadowOf(fragment.webView).lastLoadedUrl)

        // the page inside answers through its own center
        val inner = page.call("pasteboardHaveContent", to = fragment.webView)
        assertFalse(inner["data"].asBoolean)

        // more → copy link
        fragment.requireView().findViewById<View>(R.id.moreIv).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.ll_copylink)!!.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text)

        // the page's own links load inside, another site's go to the browser
        val client = shadowOf(fragment.webView).webViewClient
        client.shouldOverrideUrlLoading(fragment.webView, "$base/help/next")
        assertEquals("$base/help/next", shadowOf(fragment.webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(fragment.webView, "https://example.org/p")
        assertEquals("$base/help/next", shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals(Uri.parse("https://example.org/p"), shadowOf(activity).nextStartedActivity.data)

        // loadMaterial hands the data to the main page and closes the page inside
        val loadMaterial = shadowOf(fragment.webView).getJavascriptInterface("loadMaterial")
        loadMaterial.javaClass.getMethod("postMessage", String::class.java).invoke(loadMaterial, """{"id":7}""")
        page.host.settle()
        assertTrue(page.messages.contains("""js: window.openApi.loadMaterial({"id":7})"""))
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentFl))
    }

    @Test
    fun downloadAndOpenFileHandsTheServedFileToMainActivity() {
        val answer = page.call("downloadAndOpenFile", "$base/doc.txt", "doc.txt")

        assertEquals(0, answer["data"].asJsonObject["code"].asInt)
        val open = page.intents().last()
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("hello", File(open.getStringExtra("path")!!).readText())
    }

    @Test
    fun failedDownloadsAnswerTheirCodeAndShareHandsTheFileOn() {
        val refused = page.call("downloadAndOpenFile", "http://127.0.0.1:1/doc.txt", "x.txt")["data"].asJsonObject
        assertEquals(-1, refused["code"].asInt)
        assertTrue(refused["msg"].asString.contains("ConnectException"))
        val outside = page.call("downloadAndShareFile", "$base/doc.txt", "../x.txt")["data"].asJsonObject
        assertEquals(-1, outside["code"].asInt)

        started()
        val shared = page.call("downloadAndShareFile", "$base/doc.txt", "s.txt")["data"].asJsonObject

        assertEquals(0, shared["code"].asInt)
        val share = started().single()
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertTrue(stream.toString(), stream.path!!.endsWith("/download_share/s.txt"))
        assertEquals("hello", File(FileUtil.getAppRootPth(activity), "download_share/s.txt").readText())
    }

    @Test
    fun commonIntentInvokeWritesTheBase64DataThenOpensOrSharesIt() {
        val data = "data:image/png;base64," + Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        started()

        page.post("commonIntentInvoke", "downloadToOpen", """{"data":"$data","fileName":"p.png"}""")
        val open = started().single()
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(listOf<Byte>(1, 2, 3), File(open.getStringExtra("path")!!).readBytes().toList())

        // a PDF is split into PNG pages, and the first one is opened
        val pdf = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 /MediaBox [0 0 200 100] >> endobj\n" +
            "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n3 0 obj << /Type/Page /Parent 1 0 R >> endobj\n%%EOF"
        val pdfData = Base64.getEncoder().encodeToString(pdf.toByteArray())
        page.post("commonIntentInvoke", "downloadToOpen", """{"data":"$pdfData","fileName":"d.pdf"}""")
        val first = File(started().single().getStringExtra("path")!!)
        assertEquals(listOf("page-0.png", "page-1.png"), first.parentFile!!.list()!!.sorted())
        assertEquals("d", first.parentFile!!.name)

        page.post("commonIntentInvoke", "downloadToSysShare", """{"data":"AQID","fileName":"s.bin"}""")
        assertEquals(Intent.ACTION_SEND, started().single().action)

        // a name leading out of the download folder writes and starts nothing
        page.post("commonIntentInvoke", "downloadToOpen", """{"data":"AQID","fileName":"../out.bin"}""")
        assertTrue(started().isEmpty())
        assertFalse(File(activity.getExternalFilesDir(null), "out.bin").exists())
    }

    @Test
    fun aCancelledSignInAnswersError0() {
        val google = page.post("openLogin", "google")
        val signIn = page.intents().last()
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.component!!.className)
        // the user leaves the sign-in screen
        if (page.answerOrNull(google) == null) shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null)
        val googleAnswer = page.answer(google)
        assertEquals(0, googleAnswer["code"].asInt)
        assertTrue(googleAnswer["error"].asString.isNotEmpty())

        val apple = page.post("openLogin", "apple")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val appleAnswer = page.answer(apple)
        assertEquals(0, appleAnswer["code"].asInt)
        assertEquals("login cancel", appleAnswer["error"].asString)
        assertFalse(dialog.isShowing)

        assertEquals(-1, page.call("openLogin", "Google")["code"].asInt)
    }

    @Test
    fun reviewVibrationNetworkAndLanguage() {
        // no Play Store account here: no review
        assertFalse(page.call("isAllowReviews")["data"].asBoolean)
        page.post("showAppReviews")

        page.post("generateImpactFeedback")
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertEquals(50L, vibrator.milliseconds)

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        )
        assertTrue(page.call("isNetConnection")["data"].asBoolean)

        assertEquals("1", page.call("updateLanguageType", "zh-CN")["data"].asString)
        assertEquals("zh-CN", SPUtil.getInstance(activity).getString("language_save", ""))
        assertEquals(Locale.CHINA, activity.resources.configuration.locales[0])
    }
}
