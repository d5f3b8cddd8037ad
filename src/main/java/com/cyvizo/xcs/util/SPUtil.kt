package com.cyvizo.xcs.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings, one SharedPreferences file shared by the whole process.
 */
class SPUtil private constructor(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun save(key: String, value: String?) {
        sp.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    fun save(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    fun getString(key: String, defValue: String?): String? {
        return sp.getString(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sp.getBoolean(key, defValue)
    }

    fun getInt(key: String, defValue: Int): Int {
        return sp.getInt(key, defValue)
    }

    fun deleteKey(key: String) {
        sp.edit().remove(key).apply()
    }

    companion object {
        private const val SP_NAME = "xcs_sp"

        @Volatile
        private var instance: SPUtil? = null

        /**
         * The first call builds the instance from the context's application context, so it needs
         * a non-null context; later calls return that instance whatever they pass.
         */
        fun getInstance(context: Context?): SPUtil {
            return instance ?: synchronized(this) {
                instance ?: SPUtil(context!!.applicationContext).also { instance = it }
            }
        }
    }
}
