package com.cyvizo.xcs.cloud

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads one cloud file at a time into a local file; errCode -3 marks a cancellation and -1
 * any other failure. The single-task counterpart of [MultiCloudDownload].
 */
object CloudDownload {
    private val okClient = OkHttpClient.Builder()
        .writeTimeout(1000, TimeUnit.SECONDS)
        .readTimeout(1000, TimeUnit.SECONDS)
        .build()

    private var downloadCall: Call? = null

    @Volatile
    private var isCanceled = false

    fun downloadProjectFile(file: File, url: String, cloudCallback: CloudCallback) {
        isCanceled = false
        if (!file.exists()) {
            try {
                file.parentFile?.mkdirs()
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                cloudCallback.onFailure(e.toString(), -1)
                return
            }
        }
        val request = Request.Builder().url(url).build()
        val call = okClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cloudCallback.onFailure(e.toString(), if (isCanceled) -3 else -1)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    cloudCallback.onFailure("http ${response.code}", -1)
                    response.close()
                    return
                }
                saveStream(response, file, cloudCallback)
            }
        })
        downloadCall = call
    }

    private fun saveStream(response: Response, file: File, cloudCallback: CloudCallback) {
        val body = response.body ?: run {
            cloudCallback.onFailure("empty body", -1)
            return
        }
        val totalSize = body.contentLength()
        val format = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        try {
            body.byteStream().use { input ->
                FileOutputStream(file).use { fos ->
                    val buf = ByteArray(2048)
                    var currentSize = 0L
                    var len: Int
                    while (input.read(buf).also { len = it } != -1) {
                        if (isCanceled) {
                            cloudCallback.onFailure("cancel", -3)
                            return
                        }
                        fos.write(buf, 0, len)
                        currentSize += len
                        if (totalSize > 0) {
                            // Capped at 0.99 so that completion is signalled only through onSuccess.
                            val progress = format.format(currentSize.toFloat() / totalSize).toFloat()
                            cloudCallback.onProgress(progress.coerceAtMost(0.99f).toString())
                        }
                    }
                }
            }
            cloudCallback.onSuccess(file.path)
        } catch (e: Exception) {
            e.printStackTrace()
            cloudCallback.onFailure(e.toString(), if (isCanceled) -3 else -1)
        }
    }

    /**
     * Cancels the running download; its callback then fails with -3.
     */
    fun cancelDownload() {
        isCanceled = true
        downloadCall?.cancel()
        downloadCall = null
    }
}
