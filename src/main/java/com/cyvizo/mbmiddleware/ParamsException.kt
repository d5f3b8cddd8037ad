package com.cyvizo.mbmiddleware

/**
 * The thrower supplies the message, unlike the fixed-message parse exceptions.
 */
class ParamsException(msg: String) : Exception(msg)
