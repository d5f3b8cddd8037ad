/*
 * Converts file paths between three forms: the stored local path, a web path prefixed with
 * localhost/, and a request path prefixed with baseUrl. readLocalFile turns a localhost/ URL back
 * into an absolute path or content URI and opens it. Paths from the file system, and paths with
 * the ?xcstest. marker, both pass through checkSelfDefinedName and checkLocalFilePath. These give
 * every result a leading slash unless it is already absolute or has a scheme.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.net.Uri
import android.text.TextUtils

import com.cyvizo.xcs.util.XCSFileDivideUtil
import com.cyvizo.xlink.core.util.FileUtil

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URLDecoder

object FilePathHelper {
    const val localFileStart = "localhost"
    const val localIp = "127.0.0.1"
    var httpBaseUrl = ""
    /**
     * Computed once when the object is initialised, so assigning httpBaseUrl afterwards does not
     * change it.
     */
    val baseUrl = "${httpBaseUrl}/$localFileStart"

    /**
     * 本地路径转换成服务路径
     * .config/folks/xcsProject/aaaa.png -> {baseUrl}/.config/folks/xcsProject/aaaa.png
     */
    fun localPathToServicePath(path: String): String {
        if (TextUtils.isEmpty(path))
            return path
        return "${FilePathHelper.baseUrl}/${path}"
    }

    /**
     * 本地路径转换成网页路径
     * .config/folks/xcsProject/aaaa.png -> localhost/.config/folks/xcsProject/aaaa.png
     */
    fun localPathToWebPath(path: String): String {
        if (TextUtils.isEmpty(path)) {
            return path
        }
        return "${FilePathHelper.localFileStart}/${path}"
    }

    /**
     * 请求路径转换成本地路径
     * /localhost/.config/folks/xcsProject/aaaa.png?xcstest.png ->
     * /.config/folks/xcsProject/aaaa.png
     */
    fun requestHttpPathToLocalPath(requestPath: String): String {
        val removeTestAppendStr = checkSelfDefinedName(requestPath)
        // The marker is cut off first, then every occurrence of baseUrl plus a separator is
        // removed, and checkLocalFilePath adds the leading slash back.
        return checkLocalFilePath(removeTestAppendStr.replace("${baseUrl}${File.separator}", ""))
    }

    /**
     * 相对路径转换成绝对路径
     * localhost/.config/folks/xcsProject/aaaa.png ->
     * /.config/folks/xcsProject/aaaa.png
     */
    fun requestPathToLocalPath(requestPath: String): String {
        return checkLocalFilePath(requestPath.replace("${localFileStart}${File.separator}", ""))
    }

    /**
     * 相对路径转换成绝对路径
     * localhost/.config/folks/xcsProject/aaaa.png ->
     * /.config/folks/xcsProject/aaaa.png
     */
    fun getLocalFilePath(url:String): String {
        //去掉开头的localhost/,获取本地存储路径
        val localUrl = url.substring(url.indexOf("${FilePathHelper.localFileStart}/", startIndex = 0),url.length)
            .replace("${FilePathHelper.localFileStart}/", "")
        return checkLocalFilePath(localUrl)
    }

    fun readLocalFile(activity: Activity,url:String): InputStream? {
        // Only localhost/ URLs without isAppend= are opened. Every other URL returns null.
        if (url.contains("${FilePathHelper.localFileStart}/") && !url.contains("isAppend=")) {
            val path = getLocalFilePath(url)
            //移除末尾的一些标识字符串
            val realUrl = checkSelfDefinedName(path)
            try {
                if (realUrl.startsWith("/")) {
                    // Plus signs are escaped before decoding so a literal + stays a plus instead
                    // of turning into a space.
                    val decodeRealUrl = URLDecoder.decode(realUrl.replace("+", "%2B"), "UTF-8")
                    var newUrl = decodeRealUrl
                    val index=decodeRealUrl.indexOf("?",startIndex=0)
                    // Cuts off a trailing query part, so /a/b.png?p.xcs becomes /a/b.png.
                    if (index>0){
                        //在末尾可能包含参数类似： {newUrl}?{xcsproject}.xcs
                        newUrl=decodeRealUrl.substring(0,index)
                    }
                    val file = File(newUrl)
                    // A missing file yields an empty stream rather than null.
                    if (!file.exists()) {
                        val inputStream = ByteArrayInputStream(ByteArray(0), 0, 0)
                        return inputStream
                    }
                    if (FileUtil.getFileType(file.name) == "xcs") {
                        // xcs files larger than 60 MiB (62,914,560 bytes) are opened from the path
                        // that divideXcsFile returns under the app root's dividexcs directory.
                        if(file.length()>60 * 1024 * 1024){
                            //拆分大文件
                            val targetDirPath = FileUtil.getAppRootPth(activity)+"/dividexcs"
                            newUrl =XCSFileDivideUtil.divideXcsFile(newUrl,targetDirPath)
                        }
                    }
                    return FileInputStream(newUrl)
                }
                // Content URIs go through the content resolver. A path that is neither absolute
                // nor content: falls through to null.
                if (realUrl.startsWith("content:")) {
                    return activity.contentResolver.openInputStream(Uri.parse(realUrl))
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        return null
    }

    private fun checkSelfDefinedName(url:String):String{
        // Truncates at the first ?xcstest., so a.png?xcstest.png becomes a.png.
        return if (url.contains(FilePathHelper.virtualPicturePath)) {
            url.subSequence(0,url.indexOf(FilePathHelper.virtualPicturePath, startIndex = 0)).toString()
        } else {
            url
        }
    }

    fun checkLocalFilePath(filePath: String):String{
        //本地路径无法区分是否是绝对路径。
        //如果传过来的是 .config/aaa.xcs 则使用该路径，默认判定为绝对路径
        if(filePath.startsWith("/")){
            return filePath
        }
        if(filePath.contains("://")){
            //例如 content://... 或者 file:///...
            return filePath
        }
        return "/$filePath"
    }

    //路径末尾附加的标识，读取本地文件前会被去掉
    const val virtualPicturePath="?xcstest."
}
