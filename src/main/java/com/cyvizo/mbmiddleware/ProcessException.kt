package com.cyvizo.mbmiddleware

// 请求处理异常
class ProcessException(override val message: String) : Exception()
