package com.cyvizo.xcs.start

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import com.cyvizo.xble.BluetoothStandIn
import com.cyvizo.xcs.rpc.HostMediaStore
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.annotation.Config
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The program's start: the app comes up under Robolectric and this terminal plays the page.
 * Each line read is one bridge message; each line printed is what the app sends back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, StartConnectivity::class, SoftKeyboard::class])
class StartSession {

    @Test
    fun run() {
        // the terminal's lines, read beside the app so that its main looper runs while the user types
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put(END)
        }
        withABackCamera()
        StartDevice.install(RuntimeEnvironment.getApplication())
        // set from outside the app before it starts, as XCSAdbClient reads it in MainActivity.onCreate
        if (System.getProperty(USB_DEBUG) != null) RuntimeEnvironment.getApplication().getSharedPreferences("test", 0).edit().putBoolean("usb-debug", true).commit()
        val ask = { prompt: String ->
            System.err.println("answer ($prompt):")
            input.take().takeIf { it !== END } ?: ""
        }
        val host = PageHost({ page.println(it) }, ask)
        host.realTime = true
        host.answerMillis = 0
        host.pageValue = ask
        HostMediaStore.install()
        BluetoothStandIn.install(host.activity)
        host.pageLoaded()
        while (true) {
            val line = input.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) {
                host.tick()
                continue
            }
            if (line === END) break
            if (line.trimStart().startsWith("{")) host.post(line) else if (line.isNotBlank()) host.act(line)
        }
        host.close()
    }

    /** The start's device has one back camera that CameraX can describe (it gives no frames). */
    private fun withABackCamera() {
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(0x21 /* BLOB: JPEG */, ImageFormat.YUV_420_888, ImageFormat.PRIVATE)) {
            sizes.addOutputSize(format, Size(640, 480)).addOutputSize(format, Size(320, 240))
        }
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
    }

    companion object {
        /** Standard output belongs to the page's messages; the app's own printing goes to stderr. */
        val page = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")

        /** The end of the terminal's input. */
        private val END = String()

        /** `./start usb-debug`: the app starts with its stored "usb-debug" flag set. */
        const val USB_DEBUG = "com.cyvizo.start.usb-debug"

        @JvmStatic
        fun main(args: Array<String>) {
            // a system property, as Robolectric loads this class again for the run
            if ("usb-debug" in args) System.setProperty(USB_DEBUG, "true")
            System.setOut(System.err)
            val result = JUnitCore().run(StartSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
