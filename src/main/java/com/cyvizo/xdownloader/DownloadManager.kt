/*
 * Keeps one process-wide registry of download tasks, keyed by a caller-chosen id. Starting a
 * download creates and starts a DownloadTask. Pause and resume forward to the stored task, while
 * cancel forwards the call and then drops the task.
 */
package com.cyvizo.xdownloader

import android.app.Application
import kotlinx.coroutines.CoroutineExceptionHandler

class DownloadManager private constructor(){

    companion object{
        private val TAG = this.javaClass.simpleName

        /**
         * The synchronized lazy delegate builds the single instance once, even when several
         * threads ask at the same time.
         */
        val instance: DownloadManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DownloadManager()
        }
    }

    /**
     * A plain HashMap with no locking, so concurrent start, cancel or pause calls are not
     * coordinated.
     */
    private val downloadTasks by lazy { HashMap<String, DownloadTask>() }

    /**
     * 开始下载-单个文件
     */
    fun startDownLoad(context: Application, id : String, downloadUrl: String, saveFilePath: String,
                      maxDownloadCore : Int = 5,
                      downloadListener: DownloadListener? = null,
                      exceptionHandler: CoroutineExceptionHandler? = null){
        val downloadTask = DownloadTask(
            context,
            downloadUrl,
            maxDownloadCore,
            saveFilePath,
            downloadListener,
            exceptionHandler
        )
        // Reusing an id overwrites the map entry with the new task.
        downloadTasks[id] = downloadTask
        //开始下载
        downloadTask.startDownload()
    }

    /**
     * 取消下载
     */
    fun cancelDownload(id : String){
        if(downloadTasks.containsKey(id)){
            val task  = downloadTasks[id]
            task?.cancelDownload()
            // After removal, pause and resume calls for this id find nothing and do nothing.
            downloadTasks.remove(id)
        }
    }

    /**
     * 暂停下载
     */
    fun pauseDownload(id: String){
        // Pausing keeps the entry, so resumeDownLoad can still reach the same task later.
        if(downloadTasks.containsKey(id)){
            val task  = downloadTasks[id]
            task?.pauseDownLoad()
        }
    }


    /**
     * 恢复下载
     */
    fun resumeDownLoad(id: String){
        if(downloadTasks.containsKey(id)){
            val task  = downloadTasks[id]
            task?.resumeDownLoad()
        }
    }
}
