package com.cyvizo.xcs.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * Conversions between collection types and Gson types.
 */
object TypeUtil {
    /**
     * A JsonArray holding [elements] in their order.
     */
    fun toJsonArray(elements: List<JsonElement>): JsonArray {
        val array = JsonArray(elements.size)
        elements.forEach { array.add(it) }
        return array
    }
}
