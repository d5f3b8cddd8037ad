/*
 * Builds directory paths for fonts, pictures and language JSON under the app root from
 * AppApplication.context.
 */
package com.cyvizo.xcs.util

import com.cyvizo.xcs.AppApplication
import com.cyvizo.xlink.core.util.FileUtil

/**
 * 文件目录的工具类
 */
object FilePathUtil {
    fun getSystemFontsFilePath(): String {
        // This is a fixed device path and needs no context.
        return "/system/fonts"
    }

    /**
     * 应用内字体目录
     */
    fun getAppFontsFilePath(): String {
        return FileUtil.getAppRootPth(AppApplication.context) + "/fonts"
    }

    /**
     * 应用内图片目录
     */
    fun getAppPicFilePath(): String {
        return FileUtil.getAppRootPth(AppApplication.context) + "/pic"
    }

    /**
     * 应用内语言文件json文件目录
     */
    fun getAppLanguageJsonPath(): String {
        return FileUtil.getAppRootPth(AppApplication.context) + "/language"
    }
}
