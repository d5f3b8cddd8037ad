package com.cyvizo.mbmiddleware

/**
 * Fixed message: JSON parsing failed. No cause is attached.
 */
class ParseModelException : Exception("JSON解析失败")
