/*
 * Downloads URLs into given files, keyed by a caller-chosen id, and reports progress, success or
 * failure through a MultiCloudCallback. downloadProjectFile enqueues an OkHttp call and records it
 * in downloadCalls. The response callback checks status and length, then saveStream copies the
 * body while reporting rounded progress. cancelDownload sets a flag in cancelDownloadFlags and
 * cancels the call; the copy loop and failure paths read that flag to report code -3 instead of
 * -1. Both maps are concurrent because the callbacks run on OkHttp's threads.
 */
package com.cyvizo.xcs.cloud

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object MultiCloudDownload {
    /**
     * Write and read timeouts of 1000 seconds let slow, large transfers continue without the
     * client aborting them.
     */
    private val okClient = OkHttpClient.Builder()
        .writeTimeout(1000, TimeUnit.SECONDS)
        .readTimeout(1000, TimeUnit.SECONDS)
        .build()

    /**
     * Active call per id; the entry is removed on failure, on a rejected response, or after saving
     * ends.
     */
    private val downloadCalls: MutableMap<String, Call> = ConcurrentHashMap()
    /**
     * Set to true by cancelDownload; read so that a cancellation reports error code -3 rather than
     * -1.
     */
    private val cancelDownloadFlags: MutableMap<String, Boolean> = ConcurrentHashMap()

    fun downloadProjectFile(
        id: String,
        file: File,
        url: String,
        cloudCallback: MultiCloudCallback
    ) {
        // Since enqueue marks a call executed, any id still tracked here is skipped, and no
        // callback fires for the repeated request.
        downloadCalls[id]?.let { call ->
            if(call.isExecuted()) {
                return
            }
        }
        // Clears a stale cancel flag so an earlier cancellation does not abort this new download.
        cancelDownloadFlags.remove(id)

        // An existing file is kept here and later overwritten from its start when saveStream opens
        // a FileOutputStream on it.
        if(!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                // Code -1 marks an ordinary failure, as opposed to -3 for a cancellation.
                cloudCallback.onFailure(id, e.toString(), -1)
                return
            }
        }
        val request = Request.Builder().url(url).build()
        val call = okClient.newCall(request)
        downloadCalls[id] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downloadCalls.remove(id)
                // A set flag means cancelDownload caused this failure, so code -3 is reported.
                cloudCallback.onFailure(id, e.toString(), if(cancelDownloadFlags[id] == true) -3 else -1)
                cancelDownloadFlags.remove(id)
            }

            override fun onResponse(call: Call, response: Response) {
                // An error answer (a 404 page) is not the file.
                if (!response.isSuccessful) {
                    downloadCalls.remove(id)
                    cloudCallback.onFailure(id, "http ${response.code}", -1)
                    response.close()
                    return
                }
                // Only a Content-Length of exactly 0 is rejected; a missing header skips this
                // check.
                response.headers["Content-Length"]?.toInt()?.let {
                    if(it == 0) {
                        downloadCalls.remove(id)
                        cloudCallback.onFailure(id, "content length 0", -1)
                        response.close()
                        return
                    }
                }
                // saveStream runs on OkHttp's callback thread and reports its own outcome; the
                // call entry is dropped only after it returns.
                saveStream(id, response, file, cloudCallback)
                downloadCalls.remove(id)
            }

        })
    }

    private fun saveStream(id: String, response: Response, file: File, cloudCallback: MultiCloudCallback) {
        var fos : FileOutputStream? = null
        response.body?.let {
            val buf = ByteArray(2048)
            var len: Int
            val inputStream = it.byteStream()
            try {
                // contentLength is -1 when the length is unknown; progress is then still computed
                // but never reported.
                val totalSize = it.contentLength()
                var currentSize = 0
                var progress = 0f
                fos = FileOutputStream(file)
                while (inputStream.read(buf).also { b -> len = b } != -1) {
                    fos!!.write(buf, 0, len)
                    currentSize += len
                    // Rounds the ratio to two decimals with an English locale so the dot parses
                    // back as a Float; e.g. 1023/2048 = 0.4995 formats to 0.50.
                    progress = DecimalFormat(
                        "0.00",
                        DecimalFormatSymbols.getInstance(Locale.ENGLISH)
                    ).format((currentSize.toFloat() / totalSize)).toFloat()

                    println("download currentSize: $currentSize totalSize: $totalSize")
                    if (totalSize > 0) {
                        // Capped at 0.99 so that completion is signalled only through onSuccess.
                        cloudCallback.onProgress(id, progress.coerceAtMost(0.99f).toString())
                    }

                    // Checked after each chunk of up to 2048 bytes is written, so a cancel takes
                    // effect at the next chunk.
                    if(cancelDownloadFlags[id] == true) {
                        cloudCallback.onFailure(id, "cancel", -3)
                        cancelDownloadFlags.remove(id)
                        break
                    }
                }

                // Success requires the last rounded ratio to equal 1.00, or the end of a stream of
                // unknown length; a cancelled break normally leaves it lower.
                if(progress == 1f || (totalSize < 0 && len == -1)) {
                    cloudCallback.onSuccess(id, file.path)
                    // Clearing the flag keeps it from affecting a later download with the same id.
                    cancelDownloadFlags.remove(id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception raised because the call was cancelled mid-read is reported as -3
                // when the flag is set.
                cloudCallback.onFailure(id, e.toString(), if(cancelDownloadFlags[id] == true) -3 else -1)
                cancelDownloadFlags.remove(id)
            } finally {
                inputStream.close()
                fos?.close()
                fos?.flush()
            }
        }
    }

    /**
     * A null id cancels every tracked call and clears the call map; each flag is cleared when its
     * call reports.
     */
    fun cancelDownload(id: String? = null) {
        id?.let {
            // The flag is set first: the cancelled call may fail on OkHttp's thread at once.
            cancelDownloadFlags[it] = true
            downloadCalls[it]?.cancel()
            // Removing the entry lets downloadProjectFile start a new call for this id at once.
            downloadCalls.remove(it)
        } ?: run {
            // Flags are set only for tracked ids; a download with no tracked call gets no flag.
            for (k in downloadCalls.keys) {
                cancelDownloadFlags[k] = true
                downloadCalls[k]?.cancel()
            }
            downloadCalls.clear()
        }
    }
}
