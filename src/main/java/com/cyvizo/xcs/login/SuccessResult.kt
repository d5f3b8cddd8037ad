/*
 * Successful login result: provider, reported client ID and access token.
 */
package com.cyvizo.xcs.login

data class SuccessResult(
    val type: LoginType,
    val cid: String,
    val token: String,
)
