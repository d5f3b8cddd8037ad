/*
 * Failure report; callers shown use 0 for cancel, -1 for errors.
 */
package com.cyvizo.xcs.login

data class ErrorResult(val type: LoginType, val errorCode: Int, val errorMessage: String)
