package com.cyvizo.xcs.upload

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Request body of [head], the content of [file] and [tail], sent in that order; [onProgress]
 * gets the total size and the bytes written so far after each chunk.
 */
class ProgressFileBody(
    private val file: File,
    private val mediaType: MediaType?,
    private val head: ByteArray = ByteArray(0),
    private val tail: ByteArray = ByteArray(0),
    private val onProgress: (totalSize: Long, alreadySize: Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = head.size + file.length() + tail.size

    override fun writeTo(sink: BufferedSink) {
        val totalSize = contentLength()
        var alreadySize = 0L
        sink.write(head)
        alreadySize += head.size
        file.source().use { source ->
            while (true) {
                val read = source.read(sink.buffer, SEGMENT_SIZE)
                if (read == -1L) break
                sink.flush()
                alreadySize += read
                onProgress(totalSize, alreadySize)
            }
        }
        sink.write(tail)
        alreadySize += tail.size
        sink.flush()
        onProgress(totalSize, alreadySize)
    }

    private companion object {
        const val SEGMENT_SIZE = 8192L
    }
}
