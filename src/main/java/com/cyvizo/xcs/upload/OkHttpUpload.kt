package com.cyvizo.xcs.upload

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Sends a G-code file to a device over HTTP, with [headCode] put before the file's content and
 * [tailCode] after it. One upload runs at a time; [cancelUpload] stops it and the callback then
 * gets onFailure.
 */
object OkHttpUpload {
    private val okClient = OkHttpClient.Builder()
        .writeTimeout(1000, TimeUnit.SECONDS)
        .readTimeout(1000, TimeUnit.SECONDS)
        .build()

    private var uploadCall: Call? = null

    /**
     * Posts the G-code as the multipart part "file"; [params] become text parts.
     */
    fun uploadGcodeFileForm(
        file: File,
        url: String,
        params: Map<String, String>,
        headCode: String,
        tailCode: String,
        callback: Callback,
        onProgress: (totalSize: Long, alreadySize: Long) -> Unit
    ) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in params) {
            builder.addFormDataPart(key, value)
        }
        builder.addFormDataPart("file", file.name, gcodeBody(file, null, headCode, tailCode, onProgress))
        enqueue(url, builder.build(), callback)
    }

    /**
     * Posts the G-code as the whole request body with the media type [gType]; [params] are added
     * to the url's query.
     */
    fun uploadGcodeFileStream(
        file: File,
        url: String,
        params: Map<String, String>,
        headCode: String,
        tailCode: String,
        gType: String,
        callback: Callback,
        onProgress: (totalSize: Long, alreadySize: Long) -> Unit
    ) {
        val urlBuilder = url.toHttpUrl().newBuilder()
        for ((key, value) in params) {
            urlBuilder.addQueryParameter(key, value)
        }
        val mediaType = gType.toMediaTypeOrNull() ?: "application/octet-stream".toMediaTypeOrNull()
        enqueue(urlBuilder.build().toString(), gcodeBody(file, mediaType, headCode, tailCode, onProgress), callback)
    }

    fun cancelUpload() {
        uploadCall?.cancel()
        uploadCall = null
    }

    private fun gcodeBody(
        file: File,
        mediaType: MediaType?,
        headCode: String,
        tailCode: String,
        onProgress: (Long, Long) -> Unit
    ): RequestBody = ProgressFileBody(file, mediaType, headCode.toByteArray(), tailCode.toByteArray(), onProgress)

    private fun enqueue(url: String, body: RequestBody, callback: Callback) {
        val request = Request.Builder().url(url).post(body).build()
        val call = okClient.newCall(request)
        uploadCall = call
        call.enqueue(callback)
    }
}
