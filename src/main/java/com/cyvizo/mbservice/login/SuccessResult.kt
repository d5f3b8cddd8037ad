/*
 * Successful login payload: provider type plus cid and token, sent as response data.
 */
package com.cyvizo.mbservice.login

data class SuccessResult(val type: LoginType, val cid: String, val token: String)
