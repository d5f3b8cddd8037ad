package com.cyvizo.mbservice.utils

import java.io.File

/**
 * The folder part of this path: everything before the last separator, or "" for a bare name.
 */
fun String.folder(): String = substringBeforeLast(File.separatorChar, "")

/**
 * The name without its extension: "a.tar.gz" gives "a.tar", "readme" stays "readme".
 */
fun fileName(fileNameWithExtension: String): String = fileNameWithExtension.substringBeforeLast('.')

/**
 * The extension without the dot, or "" when the name has none.
 */
fun extension(fileNameWithExtension: String): String = fileNameWithExtension.substringAfterLast('.', "")
