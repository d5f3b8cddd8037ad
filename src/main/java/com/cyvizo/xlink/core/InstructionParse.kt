package com.cyvizo.xlink.core

import com.google.gson.Gson

/**
 * The Gson shared by the rpc classes to read params and write messages.
 */
object InstructionParse {
    val gson = Gson()
}
