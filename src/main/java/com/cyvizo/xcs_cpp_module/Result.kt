package com.cyvizo.xcs_cpp_module

/**
 * What a native XcsCppModule call returns: [code] 0 means success, and [data] holds the call's
 * named outputs (such as "svgResult", "measureResultJson", "time" or "mbd"), or null when it has
 * none.
 */
data class Result(val code: Int, val data: Map<String, Any?>?)
