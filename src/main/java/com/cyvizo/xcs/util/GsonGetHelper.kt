/*
 * Keeps one lazily created Gson, shared through gson. safeGetModule parses JSON into the given
 * class and returns null for null or empty input or for any parse error.
 */
package com.cyvizo.xcs.util

import android.text.TextUtils
import com.google.gson.Gson

object GsonGetHelper {
    private val localGson by lazy {
        Gson()
    }

    val gson: Gson
        get() = localGson

    fun <T> safeGetModule(data:String?, classOfT:Class<T>):T?{
        return if(TextUtils.isEmpty(data))
            null
        else
            try{
                localGson.fromJson<T>(data,classOfT)
            }catch (error:Throwable){
                null
            }
    }
}
