package com.cyvizo.mbmiddleware

/**
 * The service exists but has no method of that name.
 */
class NoMatchMethodException(service: String, method: String) :
    Exception("No method $method in service $service")
