package com.cyvizo.mbmiddleware

/**
 * No service is registered under the request's service name.
 */
class NoMatchServiceException(service: String, method: String) :
    Exception("No service $service for method $method")
