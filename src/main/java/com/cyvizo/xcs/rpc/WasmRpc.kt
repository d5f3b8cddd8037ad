package com.cyvizo.xcs.rpc

/**
 * Text after the last "/", or the whole string if none; "a/b.txt" gives "b.txt".
 */
fun String.getFileNameFromPath(): String {
    val index = lastIndexOf("/")
    return substring(index + 1)
}

/**
 * Needs a "/"; "a/b/c.txt" gives "a/b".
 */
val String.fileParentPath: String
    get() {
        val index = lastIndexOf("/")
        return substring(0 until index)
    }

fun String.getFileSuffix(): String {
    val index = lastIndexOf(".")
    return substring(index + 1)
}
