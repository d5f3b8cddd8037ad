package com.cyvizo.xdownloader

/**
 * Callbacks for one download's progress, completion, error, pause and cancel. Each method has an
 * empty default body, so implementers override only what they need.
 */
interface DownloadListener {
    /**
     * 下载进度
     */
    fun downloading(progress : Float){}

    /**
     * 下载完成
     */
    fun downloadComplete(downLoadFilePath : String){}

    /**
     * 下载错误
     */
    fun downloadError(msg: String?){}

    /**
     * 暂停下载
     */
    fun downloadPause(){}


    /**
     * 取消下载
     */
    fun downloadCancel(){}
}
