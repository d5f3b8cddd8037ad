package com.cyvizo.xcs.data

/**
 * Describes a project by path, time, name, file id, shot, file size and optional extId.
 */
data class Project(
    val path: String,
    val time: Long,
    val name: String,
    val fileId: String,
    val shot: String,
    val fileSize: Long,
    val extId: String?
) {
}
