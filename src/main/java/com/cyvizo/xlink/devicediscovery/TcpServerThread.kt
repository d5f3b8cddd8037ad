/*
 * Handles one accepted socket: reads until the peer ends its output, passes the whole text to the
 * listener, then writes responseData back and shuts down output if it is set. IOExceptions are
 * printed, and the finally block closes the writer, the streams and the socket in that order.
 */
package com.cyvizo.xlink.devicediscovery

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.net.Socket

class TcpServerThread(private val responseData: String?, private val socket: Socket, private val listener: (String) -> Unit) : Runnable {

    /**
     * Held as fields so the finally block can close whatever was opened before an error.
     */
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null

    var printWriter: PrintWriter? = null

    override fun run() {
        try {
            inputStream = socket.getInputStream()
            val dataBuilder = StringBuilder()
            val buffer = ByteArray(1024)
            var len: Int
            while (true) {
                // Blocks until bytes arrive; -1 means the peer has shut down its output, which
                // ends the loop.
                len = inputStream!!.read(buffer)
                if (len != -1) {
                    val str = String(buffer, 0, len, Charsets.UTF_8)
                    dataBuilder.append(str)
                } else {
                    break
                }
            }
            // Runs of three spaces in the received text become commas
            listener(dataBuilder.toString().replace("   ", ","))
            socket.shutdownInput()

            // With a null responseData nothing is written, and the connection closes right after
            // reading.
            responseData?.let {
                outputStream = socket.getOutputStream()
                printWriter = PrintWriter(outputStream)
                printWriter!!.write(it)
                printWriter!!.flush()
                socket.shutdownOutput()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                printWriter?.close()
                outputStream?.close()
                inputStream?.close()
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
