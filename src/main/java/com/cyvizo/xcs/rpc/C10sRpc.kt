/*
 * Serves RPC requests that fetch a store package from an HTTP server and keep it on local storage.
 * handle reads the request parameters and starts the work on the activity's lifecycle scope on the
 * IO dispatcher. updatePackage queries the server, downloads the listed files in parallel into
 * customthings/<storeId> through downloadFiles and downloadFile, writes the package JSON to
 * data.txt, then replies through rpcSend with the server's code and packageId. The package folder
 * and each download path are checked against their base folder before use. A failed step is
 * reported as code -1.
 */
package com.cyvizo.xcs.rpc

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.cyvizo.xcs.AppApplication
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class C10sRpc(private val act: Activity, private val rpcSend : IRpcSend) : IRpc {
    /**
     * One client with 5-second write and read timeouts is shared by the package query and every
     * file download.
     */
    private val okClient = OkHttpClient.Builder().writeTimeout(5000, TimeUnit.MILLISECONDS)
        .readTimeout(5000, TimeUnit.MILLISECONDS).build()


    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "updatePackageData" -> {
                val data = rpcRequest.params
                // The params are a JSON array in the order url, utoken, storeId, packageId. A
                // shorter array throws here, before any coroutine starts.
                val params = InstructionParse.gson.fromJson(data, JsonArray::class.java)
                val url = params[0].asString
                val utoken = params[1].asString
                val storeId = params[2].asString
                val packageId = params[3].asString



                // The work is tied to the activity's lifecycle, so it is cancelled when that
                // activity is destroyed.
                val scope = (this.act as MainActivity).lifecycleScope
                scope.launch(Dispatchers.IO) {
                    val startTime = System.currentTimeMillis()
                    try {
                        updatePackage(rpcRequest, url, utoken,storeId,packageId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // This runs when the query call itself fails, since updatePackage catches
                        // errors only after a response arrives, so the caller still gets code -1.
                        val responseResult = HashMap<String, Any>()
                        responseResult["code"] = -1
                        this@C10sRpc.rpcSend.sendResponse(rpcRequest, responseResult)
                    }
                    // The elapsed time covers the query, all downloads and the file write, and is
                    // printed on failure too.
                    val endTime = System.currentTimeMillis()
                    val elapsed = endTime - startTime
                    println("package 下载耗时: $elapsed ms")
                }


            }
            "cancelUpdatePackageData" -> {


            }
        }
    }

    private suspend fun updatePackage(rpcRequest: RpcRequest, url: String, utoken : String , storeId : String , packageId : String) {
        // storeId and packageId are put into the query string unescaped, while utoken travels as a
        // header.
        val request = Request.Builder().url("$url?storeId=${storeId}&packageId=${packageId}").header("utoken", utoken).build()
        val responseResult = HashMap<String, Any>()
        // Request failures propagate to the caller, which reports code -1
        val response = okClient.newCall(request).execute()
        try {
            // A non-2xx status or a missing body leaves resultStr null, which gives code -1.
            val resultStr = if (response.isSuccessful) {
                response.body?.string()
            } else {
                null
            }

            if (resultStr == null) {
                responseResult["code"] = -1
            } else {
                // A missing key (code, data, packageId, fileUrls or package) throws a
                // JSONException, which the catch below turns into code -1. The packageId in the
                // reply comes from the server, not from the request.
                val resultJson = JSONObject(resultStr)
                val code = resultJson.getInt("code")

                val dataJson = resultJson.getJSONObject("data")
                val packageId = dataJson.getInt("packageId")

                val fileUrlsJson = dataJson.getJSONArray("fileUrls")

                val customThingsDir = FileUtil.getAppRootPth(AppApplication.context) + "/customthings"
                // For example, an app root of "/r" and storeId "s1" give "/r/customthings/s1/". A
                // storeId of "../x" resolves to "/r/x", so the check throws and the reply is code
                // -1.
                val createPackage = "$customThingsDir/${storeId}/"
                requireInsideFolder(customThingsDir, createPackage)
                if(fileUrlsJson.length() > 0) {
                    val fileUrls = mutableListOf<String>()
                    for (i in 0 until fileUrlsJson.length()) {
                        fileUrls.add(fileUrlsJson.getString(i))
                    }
                    // This suspends until every download ends. One failure throws, so data.txt is
                    // not written and the reply is code -1.
                    downloadFiles(createPackage, fileUrls)
                }

                val packageJson = dataJson.getJSONObject("package")

                saveStringToFile(packageJson.toString(), "$createPackage/data.txt")

                responseResult["code"] = code
                responseResult["packageId"] = packageId
            }
        } catch (e: Exception) {
            responseResult["code"] = -1
        } finally {
            // The query response is closed on every path, whether parsing succeeded or not.
            response.close()
        }

        // Both success and caught failures reach this line, so the reply goes out once from here.
        rpcSend.sendResponse(rpcRequest, responseResult)
    }

    /**
     * Inside coroutineScope, a failure in one async cancels the other downloads and is rethrown
     * from awaitAll.
     */
    private suspend fun downloadFiles(folder: String, fileUrls: List<String>) = coroutineScope {
        val jobs = fileUrls.map { url ->
            async(Dispatchers.IO) {
                // The name comes from a hash of the URL, so the same URL always writes to the same
                // file.
                val fileName= fileNameToMd5(url)
                downloadFile(url, folder, fileName)
                println("✅ 下载完成: $fileName")
            }
        }
        jobs.awaitAll()
        println("所有文件下载成功！")
    }

    private fun downloadFile(url: String, folder: String, fileName: String) {
        val request = Request.Builder().url(url).build()
        okClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("下载失败: $url (HTTP ${response.code})")
            val body = response.body ?: throw Exception("响应体为空: $url")
            val filePath = "$folder/$fileName"
            requireInsideFolder(folder, filePath)
            File(filePath).apply {
                filePath.newFile()
                outputStream().use { output -> body.byteStream().copyTo(output) }
            }
        }
    }

    /**
     * canonicalFile resolves ".." and symlinks. Adding the separator stops "/a/bc" from passing as
     * inside "/a/b". A path equal to the base is allowed.
     */
    private fun requireInsideFolder(folder: String, path: String) {
        val base = File(folder).canonicalFile
        val target = File(path).canonicalFile
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Path outside folder: $path")
        }
    }

    /**
     * The name is the hex MD5 of the whole URL plus everything after the last '.' of its last path
     * segment. For example, ".../img.png?v=1.2" gives 32 hex chars + ".png". A segment with no dot
     * ends in a bare ".".
     */
    private fun fileNameToMd5(fileNameUrl: String): String {
        // 取扩展名
        val fileType = Uri.parse(fileNameUrl).lastPathSegment.orEmpty().substringAfterLast('.', "")

        // 把字符串变成字节数组
        val bytes = fileNameUrl.toByteArray(Charsets.UTF_8)

        // 用MessageDigest算MD5
        val digest = MessageDigest.getInstance("MD5")
        val md5Hash = digest.digest(bytes)

        // 手动把字节转成hex字符串
        val md5 = md5Hash.joinToString("") { "%02x".format(it) }

        return "$md5.$fileType"
    }

    /**
     * An IOException is logged and rethrown, so updatePackage's catch turns it into code -1.
     */
    fun saveStringToFile(data: String, fileName: String) {
        try {
            // 创建文件对象
            val file = fileName.newFile()


            // 写入内容
            file.outputStream().use { fos ->
                fos.write(data.toByteArray(Charsets.UTF_8))
            }

            println("文件保存成功：${file.absolutePath}")

        } catch (e: IOException) {
            e.printStackTrace()
            println("保存文件失败：${e.message}")
            throw e
        }
    }
}
