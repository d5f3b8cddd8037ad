package com.cyvizo.xdownloader

/**
 * One segment of a download, saved as JSON so a paused or failed download can resume. startPos
 * and endPos are the segment's first and last byte in the file (endPos null: to the end of an
 * unknown length); completeSize is the file offset written up to, so it starts at startPos.
 */
data class SubDownloadTaskBean(
    val downLoadUrl: String,
    val startPos: Long,
    val endPos: Long?,
    val saveFilePath: String,
    var completeSize: Long = startPos,
    var downloadStatus: DownloadStatus = DownloadStatus.READY_TO_DOWNLOAD
)
