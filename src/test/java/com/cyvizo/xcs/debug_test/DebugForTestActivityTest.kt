package com.cyvizo.xcs.debug_test

import android.widget.EditText
import android.widget.TextView
import com.cyvizo.xcs.R
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.rpc.NativePage
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DebugForTestActivityTest {

    @Test
    fun openDebugPageShowsTheDebugScreenWhoseButtonsChangeTheStoredValues() {
        val page = NativePage()
        page.post("openDebugPage", service = "xapp")
        val shown = page.intents().last()
        assertEquals(DebugForTestActivity::class.java.name, shown.component!!.className)

        val debug = Robolectric.buildActivity(DebugForTestActivity::class.java, shown).setup().get()
        val prefs = SPUtil.getInstance(debug)
        val value = debug.findViewById<TextView>(R.id.tv_value1)
        assertEquals("30秒", value.text.toString())

        // set the transfer timeout
        debug.findViewById<TextView>(R.id.tv_btn1).performClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.ed_content).setText("45")
        input.findViewById<TextView>(R.id.tv_confirm).performClick()
        assertEquals(45, prefs.getInt("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME", 30))
        assertEquals("45秒", value.text.toString())

        // delete it, then the stored QR key
        debug.findViewById<TextView>(R.id.tv_btn11).performClick()
        assertEquals("30秒", value.text.toString())
        prefs.save(CorrectHelper.LocalQrCodeKey, "k")
        debug.findViewById<TextView>(R.id.tv_btn2).performClick()
        assertNull(prefs.getString(CorrectHelper.LocalQrCodeKey, null))

        // open the video calibration
        debug.findViewById<TextView>(R.id.tv_btn3).performClick()
        val calibration = shadowOf(debug).nextStartedActivity
        assertEquals(VideoRecordAndPreviewActivity::class.java.name, calibration.component!!.className)
        assertEquals("M1Ultra", calibration.getStringExtra("snCode"))
    }
}
