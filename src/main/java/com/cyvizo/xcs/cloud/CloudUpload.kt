package com.cyvizo.xcs.cloud

import android.app.Activity
import com.cyvizo.xcs.data.Data
import com.cyvizo.xcs.upload.ProgressFileBody
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Uploads files to the cloud's storage and registers uploaded projects with the server.
 * An upload first asks the server at baseUrl (with the user token) for the storage's
 * configuration ([Data]), then puts the file at the storage address it names (ossHost) under the
 * prefix dir + toPath; success gives the file's URL. errCode -3 marks a cancellation (see
 * [performCancelState]) and -1 any other failure.
 */
class CloudUpload private constructor() {

    companion object {
        val instance: CloudUpload by lazy { CloudUpload() }

        private const val TOKEN_HEADER = "utoken"
    }

    private val okClient = OkHttpClient.Builder()
        .writeTimeout(1000, TimeUnit.SECONDS)
        .readTimeout(1000, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    private val calls = mutableListOf<Call>()

    /**
     * Set by a cancel request while a call is running; calls started while it is set fail at once.
     * Whoever reports the cancellation resets it. A cancel with no call running has nothing to
     * report, so it sets nothing.
     */
    @Volatile
    var isCanceled = false
        private set

    fun performCancelState(canceled: Boolean) {
        isCanceled = canceled && synchronized(calls) { calls.isNotEmpty() }
    }

    fun cancelUpload() {
        synchronized(calls) {
            calls.forEach { it.cancel() }
            calls.clear()
        }
    }

    fun startUpload(
        activity: Activity,
        baseUrl: String,
        token: String,
        file: File,
        toPath: String,
        callback: CloudCallback
    ) {
        val request = try {
            Request.Builder().url(baseUrl).header(TOKEN_HEADER, token).build()
        } catch (e: IllegalArgumentException) {
            fail(callback, e.toString())
            return
        }
        enqueue(request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fail(callback, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val sts = try {
                    val json = response.body?.string()
                    gson.fromJson(json, JsonObject::class.java)?.get("data")
                        ?.let { gson.fromJson(it, Data::class.java) }
                } catch (e: Exception) {
                    null
                } finally {
                    response.close()
                }
                if (!response.isSuccessful || sts?.ossConfig == null) {
                    fail(callback, "sts credentials not returned (http ${response.code})")
                    return
                }
                try {
                    putObject(sts, file, toPath, callback)
                } catch (e: Exception) {
                    // An answer without a usable ossHost fails here rather than on OkHttp's thread.
                    fail(callback, e.toString())
                }
            }
        })
    }

    /**
     * The photo of a corrected picture goes the same way as any other file.
     */
    fun startUploadCorrectPic(
        activity: Activity,
        baseUrl: String,
        token: String,
        file: File,
        toPath: String,
        callback: CloudCallback
    ) {
        startUpload(activity, baseUrl, token, file, toPath, callback)
    }

    /**
     * Registers an uploaded project file (and its shot image, if any) with the user's cloud files.
     */
    fun requestAddFile(
        apiUrl: String,
        token: String,
        fileName: String,
        fileUrl: String,
        shotImageUrl: String?,
        fileSize: String,
        extId: String,
        callback: Callback
    ) {
        val body = JsonObject().apply {
            addProperty("fileName", fileName)
            addProperty("fileUrl", fileUrl)
            addProperty("shotImageUrl", shotImageUrl ?: "")
            addProperty("fileSize", fileSize)
            addProperty("extId", extId)
        }
        val request = Request.Builder()
            .url(apiUrl)
            .header(TOKEN_HEADER, token)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()
        enqueue(request, callback)
    }

    /**
     * Puts the file at the storage address the server gave (ossHost) under the bucket's prefix dir
     * + toPath; that address is the file's URL.
     */
    private fun putObject(sts: Data, file: File, toPath: String, callback: CloudCallback) {
        val config = sts.ossConfig
        val key = listOf(config.prefixDir, toPath)
            .map { it.trim('/') }
            .filter { it.isNotEmpty() }
            .joinToString("/")
        val url = "${config.ossHost.trimEnd('/')}/$key".toHttpUrl()
        val contentType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val format = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        val body = ProgressFileBody(file, contentType.toMediaTypeOrNull()) { totalSize, alreadySize ->
            if (totalSize > 0) {
                // Capped at 0.99 so that completion is signalled only through onSuccess.
                val progress = format.format(alreadySize.toFloat() / totalSize).toFloat()
                callback.onProgress(progress.coerceAtMost(0.99f).toString())
            }
        }
        val request = Request.Builder().url(url).put(body).build()
        enqueue(request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fail(callback, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        callback.onSuccess(url.toString())
                    } else {
                        fail(callback, "upload failed (http ${it.code})")
                    }
                }
            }
        })
    }

    private fun fail(callback: CloudCallback, error: String) {
        if (isCanceled) {
            callback.onFailure(error, -3)
            performCancelState(false)
        } else {
            callback.onFailure(error, -1)
        }
    }

    private fun enqueue(request: Request, callback: Callback) {
        val call = okClient.newCall(request)
        synchronized(calls) {
            calls.add(call)
        }
        if (isCanceled) {
            call.cancel()
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                synchronized(calls) { calls.remove(call) }
                callback.onFailure(call, e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    callback.onResponse(call, response)
                } finally {
                    synchronized(calls) { calls.remove(call) }
                }
            }
        })
    }
}
