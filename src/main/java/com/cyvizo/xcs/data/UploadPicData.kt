/*
 * Bundles the values for one picture upload; being Serializable, it can be written out and passed
 * as a whole.
 */
package com.cyvizo.xcs.data

import java.io.Serializable

data class UploadPicData(
    val baseUrl: String,
    val uToken: String,
    val file: String,
    val id: String,
    val url: String,
    val sn: String
): Serializable {
    companion object {

    }
}
