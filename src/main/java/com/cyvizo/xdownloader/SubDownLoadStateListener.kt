package com.cyvizo.xdownloader

/**
 * 多线程分段下载
 */
interface SubDownLoadStateListener {
    /**
     * 状态改变
     */
    fun onDownloadStateChange(subDownloadTask: SubDownloadTask)
}
