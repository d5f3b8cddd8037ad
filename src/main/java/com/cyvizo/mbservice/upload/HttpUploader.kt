/*
 * Uploads one file per task as a multipart POST on a shared OkHttp client and caches each running
 * call by task id so it can be cancelled. uploadFile checks the file and places extra params
 * either as form fields or in a query string, then sendHttpRequest wraps the body for progress,
 * caches the call and enqueues it. The completion callbacks and cancelUpload both drop the cache
 * entry while holding the HttpUploader monitor.
 */
package com.cyvizo.mbservice.upload

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object HttpUploader {
    /**
     * Params become multipart text fields only when this type is 0 and the map is non-empty; in
     * every other case they are appended to the URL.
     */
    const val PARAMS_TYPE_FORM_DATA = 0
    const val PARAMS_TYPE_URL = 1

    private val okClient =
        OkHttpClient.Builder().writeTimeout(1000L, TimeUnit.SECONDS).readTimeout(
            1000L,
            TimeUnit.SECONDS
        ).build()
    /**
     * Maps each task id to its enqueued Call; this object reads and writes it under the
     * HttpUploader monitor because the completion callbacks run on OkHttp threads.
     */
    val uploadCallMap = HashMap<String,Call>()

    /**
     * @contentType 文件类型，如 "image/jpeg"
     * @params 参数列表：paramsType 为 PARAMS_TYPE_FORM_DATA 时作为 form-data-text 参数，否则拼接到 url 上
     * @return taskId
     */
    @Throws(Exception::class)
    fun uploadFile(id:String, file: File, url: String, params: Map<String,String>, paramsType:Int, contentType:String, onSuccess:(() -> Unit)? = null, onError:((msg:String) -> Unit)? = null, onProgress:((progress:Long)->Unit)? = null):String {
        if(!file.exists() || !file.isFile){
            throw Exception("file dose not exist or file is a dir!")
        }

        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, RequestBody.create(contentType.toMediaTypeOrNull(), file))

        var uploadUrl = url
        if (params.isNotEmpty() && paramsType == PARAMS_TYPE_FORM_DATA) {
            for (entry in params.entries)
                builder.addFormDataPart(entry.key, entry.value)
        } else {
            var uploadParams = ""
            for (entry in params.entries)
                uploadParams += "${URLEncoder.encode(entry.key, "UTF-8")}=${URLEncoder.encode(entry.value, "UTF-8")}&"
            uploadUrl = "${url}${if (url.contains("?")) "&" else "?"}${uploadParams}"
        }

        // The request runs asynchronously, so the id is returned before the upload ends.
        sendHttpRequest(id, builder.build(), uploadUrl, onSuccess, onError, onProgress)

        return id
    }

    @Synchronized
    private fun sendHttpRequest(id: String, fileRequest: RequestBody, uploadUrl: String, onSuccess:(() -> Unit)? = null, onError:((msg:String) -> Unit)? = null, onProgress:((progress:Long)->Unit)? = null){
        val requestBody = ProgressRequestBody(fileRequest, onProgress)
        val request = Request.Builder()
            .url(uploadUrl)
            .post(requestBody)
            .build()
        // Enqueued calls report isExecuted as true, so any id still cached drops the new request,
        // and none of its callbacks is ever invoked.
        if(uploadCallMap.containsKey(id) && uploadCallMap[id]?.isExecuted() == true){ // 如果存在同样的Id且该请求正在后台执行，则直接return
            return
        }
        val call = okClient.newCall(request)
        uploadCallMap[id] = call // 缓存一个call，当该id任务执行结束(成功/失败)后移除
        call.enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                synchronized(HttpUploader) { uploadCallMap.remove(id) } // 移除缓存的call
                onError?.invoke(e.message ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                synchronized(HttpUploader) { uploadCallMap.remove(id) } // 移除缓存的call
                // use closes the response after the callback; a non-2xx status goes to onError,
                // for example "HTTP 404 Not Found".
                response.use {
                    if (it.isSuccessful) onSuccess?.invoke() else onError?.invoke("HTTP ${it.code} ${it.message}")
                }
            }
        })
    }

    /**
     * 取消上传文件的请求
     */
    @Synchronized
    fun cancelUpload(id:String){
        // An unknown or already finished id does nothing.
        if(uploadCallMap.containsKey(id)){ // 存在该任务，则直接取消
            uploadCallMap[id]?.cancel()
            uploadCallMap.remove(id)
        }
    }
}
