/*
 * Downloads a URL into a local file in the background through one shared OkHttp client, reporting
 * progress, success and failure to a CloudCallback. downloadProjectFile creates the file if needed
 * and enqueues the request. A successful response goes to saveStream, which copies the body in
 * 2048-byte chunks and sends progress ratios after each chunk. cancelDownload cancels the held
 * call and sets a flag that saveStream checks after each chunk. The call reference and the flag
 * are instance state, written both by the caller's thread and by OkHttp's callback threads.
 */
package com.cyvizo.xcs.download

import com.cyvizo.xcs.cloud.CloudCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class FileDownloadHelper {
    companion object {
        /**
         * Built on first use and shared by every instance; reads and writes may each wait up to
         * 5000 seconds before failing.
         */
        internal val okClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .writeTimeout(5000, TimeUnit.SECONDS)
                .readTimeout(5000, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Holds the last enqueued call so that a later download or cancelDownload can cancel it; set
     * to null on failure.
     */
    private var downloadCall: Call? = null
    private var isCancelDownload = false

    fun downloadProjectFile(file: File, url: String, cloudCallback: CloudCallback) {
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                cloudCallback.onFailure(e.toString(), -1)
                return
            }
        }
        val request: Request = Request.Builder().url(url).build()
        // isExecuted is already true once a call has been enqueued, so any previous download still
        // held here is cancelled before the next one starts.
        if (downloadCall?.isExecuted() == true) {
            downloadCall?.cancel()
        }
        val newCall = okClient.newCall(request)
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downloadCall = null
                cloudCallback.onFailure(e.toString(), -1)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    downloadCall = null
                    cloudCallback.onFailure(response.toString(), -1)
                    response.close()
                    return
                }
                // Clears any earlier cancel so this transfer is not stopped by it.
                isCancelDownload = false
                saveStream(response, file, cloudCallback)
            }
        })
        downloadCall = newCall
    }

    private fun saveStream(response: Response, file: File, cloudCallback: CloudCallback) {
        // A response without a body returns here without calling back.
        val body: ResponseBody = response.body ?: return
        val buf = ByteArray(2048)
        var len: Int
        var fos: FileOutputStream? = null
        val inputStream: InputStream = body.byteStream()
        try {
            val total = body.contentLength()
            fos = FileOutputStream(file)
            var sum = 0
            var progress = 0f
            while (inputStream.read(buf).also { len = it } != -1) {
                fos.write(buf, 0, len)
                sum += len
                // Locale.ENGLISH keeps '.' as the separator so toFloat can parse the text; e.g.
                // 512 of 1000 bytes gives "0.51", i.e. 0.51, and an unknown length (-1) gives a
                // negative ratio.
                progress = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(1.0f * sum / total).toFloat()
                println("download currentSize: $sum totalSize: $total")
                // Progress is clamped to 0–0.99, so 1.0 is never sent here and completion is
                // signalled only by onSuccess.
                cloudCallback.onProgress(progress.coerceIn(0f, 0.99f).toString())
                // Checked after each written chunk, so a cancel stops the copy after at most one
                // more buffer and is reported as the failure "cancel".
                if (isCancelDownload) {
                    cloudCallback.onFailure("cancel", -1)
                    break
                }
            }
            // Success needs the two-decimal ratio to reach exactly 1.00, or, when the length is
            // unknown, the stream to end without a cancel. Since 2047 of 2048 bytes
            // rounds to 1.00, it passes too.
            if (progress == 1f || (total < 0 && !isCancelDownload)) {
                cloudCallback.onSuccess(file.path)
            }
            fos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            cloudCallback.onFailure(e.toString(), -1)
        } finally {
            // Runs on every path, including errors and cancels.
            inputStream.close()
            fos?.close()
        }
    }

    fun cancelDownload() {
        downloadCall?.cancel()
        downloadCall = null
        // saveStream polls this flag on OkHttp's thread to stop an in-progress copy.
        isCancelDownload = true
    }

}
