package com.cyvizo.xcs.cloud

import android.app.Activity
import android.util.Base64
import com.cyvizo.xcs.data.Data
import com.cyvizo.xcs.upload.ProgressFileBody
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Uploads files to the cloud's OSS bucket and registers uploaded projects with the server.
 * An upload first asks the server at baseUrl (with the user token) for temporary STS credentials
 * ([Data]), then puts the file under the bucket's prefix dir + toPath; success gives the file's
 * URL. errCode -3 marks a cancellation (see [performCancelState]) and -1 any other failure.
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
     * Set by a cancel request; calls started while it is set fail at once. Whoever reports the
     * cancellation resets it.
     */
    @Volatile
    var isCanceled = false
        private set

    fun performCancelState(canceled: Boolean) {
        isCanceled = canceled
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
                    // Credentials with missing fields fail here rather than on OkHttp's thread.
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
     * PutObject signed with the STS credentials (OSS signature V1).
     */
    private fun putObject(sts: Data, file: File, toPath: String, callback: CloudCallback) {
        val config = sts.ossConfig
        val key = listOf(config.prefixDir, toPath)
            .map { it.trim('/') }
            .filter { it.isNotEmpty() }
            .joinToString("/")
        val region = if (config.region.startsWith("oss-")) config.region else "oss-${config.region}"
        val host = "${config.bucket}.$region.aliyuncs.com"
        val contentType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .format(Date())
        val stringToSign =
            "PUT\n\n$contentType\n$date\nx-oss-security-token:${sts.stsToken}\n/${config.bucket}/$key"
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(sts.accessKeySecret.toByteArray(), "HmacSHA1"))
        val signature = Base64.encodeToString(mac.doFinal(stringToSign.toByteArray()), Base64.NO_WRAP)

        val url = HttpUrl.Builder().scheme("https").host(host).addPathSegments(key).build()
        val format = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        val body = ProgressFileBody(file, contentType.toMediaTypeOrNull()) { totalSize, alreadySize ->
            if (totalSize > 0) {
                // Capped at 0.99 so that completion is signalled only through onSuccess.
                val progress = format.format(alreadySize.toFloat() / totalSize).toFloat()
                callback.onProgress(progress.coerceAtMost(0.99f).toString())
            }
        }
        val request = Request.Builder()
            .url(url)
            .header("Date", date)
            .header("x-oss-security-token", sts.stsToken)
            .header("Authorization", "OSS ${sts.accessKeyId}:$signature")
            .put(body)
            .build()
        enqueue(request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fail(callback, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        callback.onSuccess(fileUrl(config.ossHost, host, key))
                    } else {
                        fail(callback, "oss upload failed (http ${it.code})")
                    }
                }
            }
        })
    }

    /**
     * The file's address under the bucket's own host, or under ossHost where the server gives one.
     */
    private fun fileUrl(ossHost: String?, bucketHost: String, key: String): String {
        val base = when {
            ossHost.isNullOrBlank() -> "https://$bucketHost"
            ossHost.startsWith("http") -> ossHost.trimEnd('/')
            else -> "https://${ossHost.trimEnd('/')}"
        }
        return "$base/$key"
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
                synchronized(calls) { calls.remove(call) }
                callback.onResponse(call, response)
            }
        })
    }
}
