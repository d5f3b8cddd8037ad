package com.cyvizo.xcs.util.schema

import android.content.Intent
import android.net.Uri
import com.cyvizo.xcs.rpc.NativePage
import com.cyvizo.xcs.start.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SchemaHelperTest {

    @Test
    fun aDeepLinksDataWaitsForThePageThenReachesIt() {
        // the page's init state is kept for the whole process; this test starts before it
        SchemaHelper::class.java.getDeclaredField("isFinishInit").apply { isAccessible = true }.setBoolean(SchemaHelper, false)
        val page = NativePage()
        val bridge = shadowOf(page.activity.webView).getJavascriptInterface("LinkNative")

        page.host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("xcsapp://open?data=abc")))
        page.host.settle()
        assertEquals(emptyList<String>(), page.messages.filter { it.contains("openFile") })

        // the page reports it has loaded
        bridge.javaClass.getMethod("mainWindowLoaded").invoke(bridge)
        page.host.settle()
        page.host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("xcsapp://open?data=d%20e")))
        page.host.settle()

        assertEquals(
            listOf(
                "js: window.MeApi?.openFile?.setOpenDataFromOutside(\"abc\");",
                "js: window.MeApi?.openFile?.callOpenDataHandle(\"d e\");"
            ),
            page.messages.filter { it.contains("openFile") }
        )
    }
}
