/*
 * Downloads one byte range of a URL into a local file using an OkHttp asynchronous call, and
 * reports its progress to an optional listener. All position and status values live in
 * SubDownloadTaskBean, reached through the delegating properties, so progress survives a pause and
 * sets where a resume starts. Pause and cancel only set a transitional status. The read loop in
 * onResponse checks that status before writing each chunk, then sets the final status and stops. A
 * resume issues a new request starting at completeSize.
 */
package com.cyvizo.xdownloader

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Implements Callback so that enqueue(this) sends the failure or the response back to this object
 * on an OkHttp thread.
 */
class SubDownloadTask(val subDownloadTaskBean: SubDownloadTaskBean, private var downloadStatusListener: SubDownLoadStateListener? = null) : Callback {
    private val TAG = this.javaClass.simpleName
    private val okHttpClient = OkHttpClient()
        .newBuilder()
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(10, TimeUnit.MINUTES)
        .build()

    private var requestCall: Call? = null

    val downLoadUrl: String
        get() = subDownloadTaskBean.downLoadUrl

    val startPos: Long
        get() = subDownloadTaskBean.startPos

    private val endPos: Long?
        get() = subDownloadTaskBean.endPos

    /**
     * The setter writes through to the bean, so completeSize is both the progress count and the
     * next Range start.
     */
    var completeSize: Long
        get() = subDownloadTaskBean.completeSize
        set(value) {
            subDownloadTaskBean.completeSize = value
        }

    var downloadStatus: DownloadStatus
        get() = subDownloadTaskBean.downloadStatus
        set(value) {
            subDownloadTaskBean.downloadStatus = value
        }

    private val saveFile: File
        get() = File(subDownloadTaskBean.saveFilePath)

    fun startDownLoad() {
        downloadStatus = DownloadStatus.READY_TO_DOWNLOAD
        startRequest()
    }

    private fun startRequest() {
        val requestBuilder = Request.Builder()
            .url(downLoadUrl)
        // The Range start is completeSize, not startPos. For example, completeSize 1000 with
        // endPos 1999 gives "bytes=1000-1999", and with endPos null it gives "bytes=1000-", which
        // asks for the rest of the resource. A negative startPos sends no Range header.
        if (startPos >= 0) {
            requestBuilder.addHeader("RANGE", "bytes=$completeSize-${endPos ?: ""}")
        }
        val request = requestBuilder.build()
        requestCall = okHttpClient.newCall(request)
        requestCall?.enqueue(this)
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.e(TAG, "onResponse: ", e)
        downloadStatus = DownloadStatus.DOWNLOAD_ERROR
        downloadStatusListener?.onDownloadStateChange(this)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // When resuming past zero, a 200 reply would carry the whole body from byte 0. Writing
        // that at offset completeSize would corrupt the file, so only a 206 is accepted.
        if (!response.isSuccessful || (startPos >= 0 && completeSize > 0 && response.code != 206)) {
            response.close()
            downloadStatus = DownloadStatus.DOWNLOAD_ERROR
            downloadStatusListener?.onDownloadStateChange(this)
            return
        }
        // Seeking to completeSize makes the write position match the first byte the Range
        // requested.
        val randomAccessFile = RandomAccessFile(saveFile, "rwd")
        randomAccessFile.seek(completeSize)
        val buffer = ByteArray(1024 * 8)
        var streamSize: Int
        val byteStream: InputStream = body?.byteStream() ?: run {
            randomAccessFile.close()
            return
        }
        try {
            while (byteStream.read(buffer).also { streamSize = it } != -1) {
                // The check runs only after a chunk arrives, and that chunk is dropped without
                // being written. completeSize stays unchanged, so a resume requests those bytes
                // again.
                if (downloadStatus == DownloadStatus.DOWNLOAD_PAUSING) {
                    downloadStatus = DownloadStatus.DOWNLOAD_PAUSE
                    downloadStatusListener?.onDownloadStateChange(this)
                    break
                } else if (downloadStatus == DownloadStatus.DOWNLOAD_CANCELING) {
                    downloadStatus = DownloadStatus.DOWNLOAD_CANCEL
                    this.requestCall?.cancel()
                    downloadStatusListener?.onDownloadStateChange(this)
                    break
                }
                randomAccessFile.write(buffer, 0, streamSize)
                completeSize += streamSize.toLong()
                // Shares the lock with downLoadPause and downloadCancel, so a pause or cancel set
                // during this step is not overwritten by DOWNLOADING.
                synchronized(this) {
                    if (downloadStatus != DownloadStatus.DOWNLOAD_PAUSING && downloadStatus != DownloadStatus.DOWNLOAD_CANCELING) {
                        downloadStatus = DownloadStatus.DOWNLOADING
                    }
                }
                downloadStatusListener?.onDownloadStateChange(this)
                /**
                 * 当没有指定endPos属性时，完成条件是下载全部内容，内容完成的条件是完成size达到文件的总size
                 */
                if (null == endPos && (body?.contentLength() ?: -1L).let { it < 0 || completeSize < it }) { //没有下载预定的大小

                } else if (endPos == null || (endPos ?: 0) <= completeSize) { //已下载全部内容或者完成size达到endPos
                    // This is reached when completeSize has reached endPos, or, with no endPos,
                    // when it has reached the body's length. For example, a contentLength of 5000
                    // and a completeSize of 5000 count as done.
                    downloadStatus = DownloadStatus.DOWNLOAD_COMPLETE
                    downloadStatusListener?.onDownloadStateChange(this)
                }

            }
            // With no endPos and an unknown length, reaching the end of the stream is the only
            // completion signal.
            if (streamSize == -1 && endPos == null && (body?.contentLength() ?: -1L) < 0) {
                downloadStatus = DownloadStatus.DOWNLOAD_COMPLETE
                downloadStatusListener?.onDownloadStateChange(this)
            }
        } catch (e: IOException) {
            Log.e(TAG, "onResponse: ", e)
            downloadStatus = DownloadStatus.DOWNLOAD_ERROR
            downloadStatusListener?.onDownloadStateChange(this)
        } finally {
            byteStream.close()
            randomAccessFile.close()
        }
    }

    /**
     * Only marks the task. The reading thread notices the mark on its next chunk and stops.
     */
    fun downLoadPause() {
        synchronized(this) {
            if (this.downloadStatus != DownloadStatus.DOWNLOAD_COMPLETE) {
                this.downloadStatus = DownloadStatus.DOWNLOAD_PAUSING
            }
        }
    }

    /**
     * A completed task is left alone. Otherwise a fresh request is sent from the saved
     * completeSize.
     */
    fun downLoadResume() {
        if (this.downloadStatus != DownloadStatus.DOWNLOAD_COMPLETE) {
            this.downloadStatus = DownloadStatus.READY_TO_DOWNLOAD
            this.downloadStatusListener?.onDownloadStateChange(this)
            this.startRequest()
        }
    }

    /**
     * The reading loop later cancels the HTTP call and reports DOWNLOAD_CANCEL.
     */
    fun downloadCancel() {
        synchronized(this) {
            if (this.downloadStatus != DownloadStatus.DOWNLOAD_COMPLETE) {
                this.downloadStatus = DownloadStatus.DOWNLOAD_CANCELING
            }
        }
    }
}
