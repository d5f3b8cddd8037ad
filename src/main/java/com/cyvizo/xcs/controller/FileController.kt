/*
 * Handles file writes and reads for an embedded AndServer HTTP server. For preflight OPTIONS
 * requests, both endpoints set permissive CORS headers and return null. saveXCSFile otherwise
 * streams the request body into a file chosen by path and type, and returns JSON with a result
 * flag and the file's service path. readFile streams back either an absolute filesystem file or a
 * content URI opened through the app's ContentResolver, sizing the body from the file length or
 * the provider's SIZE column.
 */
package com.cyvizo.xcs.controller

import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import com.cyvizo.xcs.AppApplication
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.rpc.newFile
import com.cyvizo.xcs.util.GCodeWriteStream
import com.cyvizo.xlink.core.util.FileUtil
import com.yanzhenjie.andserver.framework.body.StreamBody
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import com.yanzhenjie.andserver.http.RequestBody
import com.yanzhenjie.andserver.util.MediaType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class FileController {
    /**
     * Returns null both for preflight and when no body was sent; only the preflight sets headers.
     */
    fun saveXCSFile(type: String, path: String, isAppend: Boolean, data: RequestBody?, request: HttpRequest, response: HttpResponse): String? {
        if (request.method.name == "OPTIONS") {
            setCrossOriginHeader(response)
            return null
        }
        return if (data != null) saveFile(data, path, type, isAppend) else null
    }


    private fun saveFile(data: RequestBody, path: String, type: String, isAppend: Boolean): String {
        val inputStream = data.stream()
        // The "localhost/" prefix is removed before FilePathHelper maps the path to a local one.
        var localPath = FilePathHelper.checkLocalFilePath(path.replace("localhost/", ""))
        // A directory path gets a generated temporary file name
        if (path.endsWith("/")) localPath = localPath + System.currentTimeMillis() + ".tmp"
        var fileName = ""
        // "fullpath" keeps the mapped path as is; every other type is joined onto the app root
        // directory.
        if (type == "fullpath")
            fileName = localPath
        else
            fileName = FileUtil.getAppRootPth(AppApplication.context) + localPath
        // A path that resolves outside the app root, for example through "..", gets result false
        // and its body is never copied.
        if (type != "fullpath" && !isInsideAppRoot(fileName)) {
            inputStream.close()
            return Gson().toJson(mapOf("result" to false)).toString()
        }

        // Append mode is checked first, so an appending writeGcode request writes through a plain
        // FileOutputStream instead of GCodeWriteStream.
        val os = if (isAppend) {
            FileOutputStream(File(fileName), true)
        } else if (type == "writeGcode") GCodeWriteStream.getWriteStream(fileName) else {
            val file = fileName.newFile()
            FileOutputStream(file)
        }
        // The G-code stream stays open for the next chunk; GCodeWriteStream.setWriteFinish closes it.
        if (!isAppend && type == "writeGcode") inputStream.copyTo(os) else os.use { inputStream.copyTo(it) }

        inputStream.close()
        val map = mutableMapOf<String, Any>()
        map["result"] = true
        // filePath and fileUrl always carry the same service path.
        map["filePath"] = FilePathHelper.localPathToServicePath(fileName)
        map["fileUrl"] = FilePathHelper.localPathToServicePath(fileName)
        return Gson().toJson(map).toString()
    }

    fun test(request: HttpRequest): String {
        println("request = ")
        return "success"
    }

    fun readFile(path: String, response: HttpResponse, request: HttpRequest): StreamBody? {
        if (request.method.name == "OPTIONS") {
            setCrossOriginHeader(response)
            return null
        }
        // Anything that is neither absolute nor a content URI falls through and returns null.
        if (path.startsWith("/")) {
            val fileIs = FileInputStream(File(path))
            val length = File(path).length()
            val responseBody = StreamBody(fileIs, length, MediaType.getFileMediaType(File(path).name))
            return responseBody
        } else if (path.startsWith("content:")) {

            var localFilePath = checkSelfDefinedName(path)
            var cr = AppApplication.context!!.contentResolver
            var fileIs = cr.openInputStream(Uri.parse(localFilePath))
            val cursor = cr.query(Uri.parse(localFilePath), null, null, null, null)
            // The media type comes from the provider's DISPLAY_NAME and the body length from SIZE,
            // both read from the first row.
            val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)!!
            val sizeIndex = cursor?.getColumnIndex(OpenableColumns.SIZE)!!
            cursor?.moveToFirst()
            val length = cursor?.getLong(sizeIndex)
            val responseBody = StreamBody(fileIs, length!!, MediaType.getFileMediaType(cursor?.getString(nameIndex)))
            cursor.close()
            return responseBody
        }
        return null
    }

    // Strips a "?xcstest." suffix from the content URI
    private fun checkSelfDefinedName(localFilePath: String): String {
        var result = localFilePath
        if (localFilePath.contains("?xcstest.")) {
            val index = localFilePath.indexOf("?xcstest.", 0)
            result = localFilePath.subSequence(0, index).toString()
        }
        return result
    }

    private fun isInsideAppRoot(fileName: String): Boolean {
        // Both paths are canonicalized and a match needs the separator, so a sibling such as
        // "/root2" is not treated as inside "/root".
        val root = File(FileUtil.getAppRootPth(AppApplication.context)).canonicalPath
        val target = File(fileName).canonicalPath
        return target == root || target.startsWith(root + File.separator)
    }

    private fun setCrossOriginHeader(response: HttpResponse) {
        response.setHeader("Access-Control-Allow-Origin", "*")
        response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
        response.setHeader("Access-Control-Allow-Headers", "*")
    }
}
