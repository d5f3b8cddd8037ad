/*
 * Shares one Gson instance. fromJson is reified, so generic targets such as lists keep their type
 * arguments.
 */
package com.cyvizo.xdownloader

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtil {

  val gson = Gson()

  @JvmStatic
  inline fun <reified T : Any?> fromJson(json: String): T = gson.fromJson(json,object: TypeToken<T>(){}.type)

  @JvmStatic
  fun toJson(any: Any?): String = gson.toJson(any)

}
