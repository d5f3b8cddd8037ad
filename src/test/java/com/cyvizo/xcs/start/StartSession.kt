package com.cyvizo.xcs.start

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess

/**
 * The program's start: the app comes up under Robolectric and this terminal plays the page.
 * Each line read is one bridge message; each line printed is what the app sends back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartSession {

    @Test
    fun run() {
        val input = System.`in`.bufferedReader()
        val host = PageHost({ page.println(it) }) { prompt ->
            System.err.println("answer ($prompt):")
            input.readLine() ?: ""
        }
        while (true) {
            val line = input.readLine() ?: break
            if (line.isNotBlank()) host.post(line)
        }
        host.controller.pause().stop().destroy()
    }

    companion object {
        /** Standard output belongs to the page's messages; the app's own printing goes to stderr. */
        val page = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")

        @JvmStatic
        fun main(args: Array<String>) {
            System.setOut(System.err)
            val result = JUnitCore().run(StartSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
