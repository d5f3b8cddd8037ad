/*
 * Wraps another RequestBody, passes through its length and type, and reports upload progress as a
 * whole percentage. writeTo sends the wrapped body through a counting sink, and the sink's running
 * byte total feeds onProgress on every chunk written.
 */
package com.cyvizo.mbservice.upload

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class ProgressRequestBody(private val mRequestBody: RequestBody, val onProgress: ((progress:Long)->Unit)?) : RequestBody() {
    var mCurrentLength: Long = 0;
    var mTotalLength: Long = 0;

    @Throws(IOException::class)
    override fun contentLength(): Long {
        return mRequestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return mRequestBody.contentType()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        mTotalLength = contentLength();
        val forwardingSink = object :ForwardingSink(sink) {
            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                mCurrentLength += byteCount
                // The value is an integer percent of contentLength: 8192 of 32768 bytes gives 25.
                onProgress?.invoke(mCurrentLength * 100 / mTotalLength)
                super.write(source, byteCount)
            }
        }

        val buffer = forwardingSink.buffer()
        mRequestBody.writeTo(buffer)
        // Flushing pushes the last buffered bytes through the counting sink, so those bytes are
        // counted too.
        buffer.flush()
    }
}
