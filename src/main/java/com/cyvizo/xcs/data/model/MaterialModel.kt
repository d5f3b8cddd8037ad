/*
 * A material keyed by an integer id, whose thickness and English or Chinese names may each be
 * null.
 */
package com.cyvizo.xcs.data.model

data class MaterialModel(
    val id: Int,
    val thickness: String?,
    val name: MaterialNameModel?
) {
    data class MaterialNameModel(
        val en:String?,
        val zh:String?
    )
}
