package com.cyvizo.xdownloader

import android.app.Application
import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads [downloadUrl] to [saveFilePath] in up to [maxDownloadCore] byte ranges at once, one
 * SubDownloadTask per range, and reports to [downloadListener]: progress in percent, then
 * complete, error, pause or cancel. When the server gives no length or takes no ranges, one task
 * fetches the whole file. The ranges of a paused or failed download are kept in the app's
 * preferences, so a later task for the same url and path resumes them. Exceptions while preparing
 * (an unsuccessful answer to the length request among them) go to [exceptionHandler], or else are
 * reported as a download error.
 */
class DownloadTask(
    private val context: Application,
    private val downloadUrl: String,
    private val maxDownloadCore: Int,
    private val saveFilePath: String,
    private val downloadListener: DownloadListener?,
    exceptionHandler: CoroutineExceptionHandler?
) : SubDownLoadStateListener {

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
                (exceptionHandler ?: CoroutineExceptionHandler { _, e -> downloadListener?.downloadError(e.message) })
    )
    private val subTasks = mutableListOf<SubDownloadTask>()
    private var totalSize = 0L

    /**
     * Set once complete, error or cancel has been reported, so each is reported only once.
     */
    private var isFinished = false

    fun startDownload() {
        scope.launch {
            val beans = loadSavedBeans() ?: createBeans()
            totalSize = beans.last().endPos?.plus(1) ?: 0L
            synchronized(this@DownloadTask) {
                // A cancel that came while preparing has already been reported
                if (isFinished) {
                    File(saveFilePath).delete()
                    return@launch
                }
                beans.forEach { subTasks.add(SubDownloadTask(it, this@DownloadTask)) }
            }
            subTasks.filter { it.downloadStatus != DownloadStatus.DOWNLOAD_COMPLETE }.forEach { it.startDownLoad() }
        }
    }

    fun pauseDownLoad() {
        synchronized(this) { subTasks.toList() }.forEach { it.downLoadPause() }
    }

    fun resumeDownLoad() {
        isFinished = false
        synchronized(this) { subTasks.toList() }.forEach { it.downLoadResume() }
    }

    /**
     * Ranges that are reading stop at their next chunk; when none is reading, the cancel is
     * finished here.
     */
    fun cancelDownload() {
        scope.cancel()
        val tasks = synchronized(this) { subTasks.toList() }
        val isReading = tasks.any {
            it.downloadStatus == DownloadStatus.READY_TO_DOWNLOAD || it.downloadStatus == DownloadStatus.DOWNLOADING
        }
        tasks.forEach { it.downloadCancel() }
        if (!isReading) finishCancel()
    }

    @Synchronized
    override fun onDownloadStateChange(subDownloadTask: SubDownloadTask) {
        if (isFinished) return
        val open = subTasks.filter { it.downloadStatus != DownloadStatus.DOWNLOAD_COMPLETE }
        when (subDownloadTask.downloadStatus) {
            DownloadStatus.DOWNLOADING -> if (totalSize > 0) {
                val done = subTasks.sumOf { it.completeSize - it.startPos }
                downloadListener?.downloading((done * 100f / totalSize).coerceAtMost(100f))
            }
            DownloadStatus.DOWNLOAD_COMPLETE -> if (open.isEmpty()) {
                isFinished = true
                clearSavedBeans()
                downloadListener?.downloadComplete(saveFilePath)
            }
            DownloadStatus.DOWNLOAD_PAUSE -> if (open.all { it.downloadStatus == DownloadStatus.DOWNLOAD_PAUSE }) {
                saveBeans()
                downloadListener?.downloadPause()
            }
            DownloadStatus.DOWNLOAD_CANCEL -> if (open.all { it.downloadStatus == DownloadStatus.DOWNLOAD_CANCEL }) {
                finishCancel()
            }
            DownloadStatus.DOWNLOAD_ERROR -> {
                isFinished = true
                // The other ranges stop too; what was written is kept for a resume
                open.filter { it !== subDownloadTask }.forEach { it.downLoadPause() }
                saveBeans()
                downloadListener?.downloadError("Download failed: $downloadUrl")
            }
            else -> {}
        }
    }

    @Synchronized
    private fun finishCancel() {
        if (isFinished) return
        isFinished = true
        clearSavedBeans()
        File(saveFilePath).delete()
        downloadListener?.downloadCancel()
    }

    /**
     * Asks the server for the length; splits it into ranges when the server accepts ranges.
     */
    private fun createBeans(): List<SubDownloadTaskBean> {
        val request = Request.Builder().url(downloadUrl).head().build()
        val (length, acceptsRanges) = OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $downloadUrl")
            (response.header("Content-Length")?.toLongOrNull() ?: -1L) to
                    (response.header("Accept-Ranges") == "bytes")
        }
        val file = File(saveFilePath)
        file.parentFile?.mkdirs()
        file.delete()
        if (length <= 0 || !acceptsRanges) {
            return listOf(SubDownloadTaskBean(downloadUrl, 0, if (length > 0) length - 1 else null, saveFilePath))
        }
        RandomAccessFile(file, "rw").use { it.setLength(length) }
        val count = maxDownloadCore.coerceIn(1, length.toInt().coerceAtLeast(1))
        val partSize = length / count
        return (0 until count).map { i ->
            val start = i * partSize
            val end = if (i == count - 1) length - 1 else start + partSize - 1
            SubDownloadTaskBean(downloadUrl, start, end, saveFilePath)
        }
    }

    private val prefs by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    /**
     * The saved ranges of an earlier task for this url and path, if its file is still there.
     */
    private fun loadSavedBeans(): List<SubDownloadTaskBean>? {
        val json = prefs.getString(saveFilePath, null) ?: return null
        val beans: List<SubDownloadTaskBean> = GsonUtil.fromJson(json)
        return beans.takeIf { it.isNotEmpty() && it[0].downLoadUrl == downloadUrl && File(saveFilePath).exists() }
    }

    private fun saveBeans() {
        prefs.edit().putString(saveFilePath, GsonUtil.toJson(subTasks.map { it.subDownloadTaskBean })).apply()
    }

    private fun clearSavedBeans() {
        prefs.edit().remove(saveFilePath).apply()
    }

    companion object {
        private const val PREFS_NAME = "xdownloader_tasks"
    }
}
