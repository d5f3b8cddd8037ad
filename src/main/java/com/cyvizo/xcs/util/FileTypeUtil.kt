/*
 * Classifies file extensions case-insensitively and extracts an extension from a path or a content
 * Uri.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.net.Uri
import com.cyvizo.xlink.core.util.FileUtil

object FileTypeUtil {
    fun isPicType(fileType: String?): Boolean {
        // A null type becomes a null key, which no list contains, so the result is false.
        return listOf("jpg", "jpeg", "png", "bmp", "webp", "svg","dxf").contains(fileType?.lowercase())
    }

    fun isXcsType(fileType: String?): Boolean {
        return "xcs" == fileType?.lowercase()
    }

    fun isExtType(fileType: String?): Boolean {
        return "ext" == fileType?.lowercase()
    }

    fun isFontType(fileType: String?): Boolean {
        return listOf("ttf", "ttc", "otf", "otc").contains(fileType?.lowercase())
    }

    /**
     * 返回后缀名 ，不包含.
     */
    fun getFileType(filePath: String): String {
        if (filePath.isEmpty()) {
            return ""
        }
        var filePath = filePath
        // A query is stripped only when "?" follows the last dot: "a.png?v=1" gives "png".
        if (filePath.indexOf("?") > filePath.lastIndexOf(".")) {
            filePath = filePath.substring(0, filePath.indexOf("?"))
        }
        var returnPath = ""
        val pointIndex: Int = filePath.lastIndexOf(".")
        // Requiring an index above 0 means ".bashrc" yields "".
        if (pointIndex > 0) {
            returnPath = filePath.substring(pointIndex + 1)
        }
        return returnPath
    }

    fun getUriFileType(context: Context, data: Uri): String {
        val realName: String = FileUriUtil.getFileRealNameFromUri(context, data)
        // This uses FileUtil's getFileType rather than the one in this object.
        return FileUtil.getFileType(realName)
    }


    fun isPicType(context: Context, data: Uri?): Boolean {
        // A null Uri returns false before any name lookup.
        val fileType: String = data?.run{
            getUriFileType(context, this)
        }?:return false
        return isPicType(fileType)
    }

}
