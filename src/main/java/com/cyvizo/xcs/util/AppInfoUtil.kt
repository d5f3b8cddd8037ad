package com.cyvizo.xcs.util

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

/**
 * Version name and code of the installed app, read from the package manager.
 */
object AppInfoUtil {
    fun getVersionName(context: Context): String {
        return packageInfo(context).versionName ?: ""
    }

    fun getVersionCode(context: Context): Int {
        return PackageInfoCompat.getLongVersionCode(packageInfo(context)).toInt()
    }

    private fun packageInfo(context: Context): PackageInfo {
        return context.packageManager.getPackageInfo(context.packageName, 0)
    }
}
