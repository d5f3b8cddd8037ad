/*
 * Models an incoming call to a service and method, with an id, an optional client and loosely
 * typed params. validate checks the header fields in the order id, method, service and throws on
 * the first bad one. getParam and getParamOrNull read named entries when params is a map,
 * converting values of the wrong type through a Gson JSON round trip.
 */
package com.cyvizo.mbmiddleware

import com.google.gson.Gson

data class Request(
    val id: Int,
    val client: String?,
    val service: String,
    val method: String,
    val params: Any? = null
) {

    /**
     * Built fresh on every access, so each read allocates a new Header. Gson leaves a missing
     * service or method null, which the header holds as "", so validate can reject it.
     */
    val header: Header
        get() {
            return Header(id, service.orEmpty(), method.orEmpty(), client)
        }


    /**
     * Checks id first, then method, then service, so a request missing both method and service
     * reports the method error; it never returns false.
     */
    fun validate(): Boolean {
        if (header.id == -1)
            throw ParseModelException()
        if (header.method.isEmpty())
            throw ParseMethodException()
        if (header.service.isEmpty())
            throw ParseServiceException()
        return true
    }

    inline fun <reified T : Any> getParam(paramName: String): T {
        if (params == null) {
            throw ParamsException("Params is null")
        } else if (params is Map<*, *>) {
            if (params.isEmpty())
                throw ParamsException("Params is empty")
            val p = params as Map<String, Any?>
            return try {
                p[paramName] as T
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named $paramName!")
            } catch (e: ClassCastException) {
                // A value whose runtime type differs from T is serialised to JSON and parsed back
                // as T, so a map decoded from JSON can come back as a data class.
                try {
                    val jsonStr = Gson().toJson(p[paramName])
                    Gson().fromJson(jsonStr, T::class.java)
                } catch (e2: Exception) {
                    throw ParamsException(e2.message ?: "")
                }
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Unlike getParam, this returns null for null params, an empty map or a missing or null value,
     * and a failed conversion is only printed before null is returned; non-map params still throw.
     */
    inline fun <reified T : Any> getParamOrNull(paramName: String): T? {
        if (params == null) {
            return null
        } else {
            if (params !is Map<*, *>)
                throw RuntimeException("params is not a obj, can not use this function")
            val p = params as Map<String, Any?>
            if (p.isEmpty() || p[paramName] == null)
                return null
            var result: T? = null
            try {
                result = p[paramName] as T
            } catch (e: ClassCastException) {
                try {
                    val jsonStr = Gson().toJson(p[paramName])
                    result = Gson().fromJson(jsonStr, T::class.java)
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }
    }
}
