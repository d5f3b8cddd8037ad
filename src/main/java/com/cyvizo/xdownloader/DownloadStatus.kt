package com.cyvizo.xdownloader

/**
 * Lifecycle states of a download. The PAUSING and CANCELING states mean a request has been made
 * but has not finished yet.
 */
enum class DownloadStatus{
    READY_TO_DOWNLOAD,
    DOWNLOADING,
    DOWNLOAD_COMPLETE,
    DOWNLOAD_PAUSING,
    DOWNLOAD_PAUSE,
    DOWNLOAD_CANCELING,// 取消下载中
    DOWNLOAD_CANCEL,//下载取消成功
    DOWNLOAD_ERROR
}
