package com.cyvizo.mbservice.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Flags kept in one app-wide SharedPreferences file.
 */
class SpUtil private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "mbservice_prefs"

        /**
         * The flags of the context's application; its SharedPreferences object is kept by the
         * context, so nothing is cached here.
         */
        @JvmStatic
        fun getInstance(context: Context): SpUtil = SpUtil(context)
    }
}
