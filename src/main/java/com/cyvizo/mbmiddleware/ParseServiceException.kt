package com.cyvizo.mbmiddleware

/**
 * Fixed message: the JSON must contain the service name field.
 */
class ParseServiceException : Exception("JSON必须包含服务名字段")
