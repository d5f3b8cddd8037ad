package com.cyvizo.mbmiddleware

/**
 * Fixed message: the JSON must contain the method name field.
 */
class ParseMethodException : Exception("JSON必须包含方法名字段")
