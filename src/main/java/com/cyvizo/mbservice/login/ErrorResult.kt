package com.cyvizo.mbservice.login

/**
 * <p>错误信息</p>
 */
data class ErrorResult(
    val type: LoginType,
    val errorCode: Int,
    val errorMessage: String,
)
