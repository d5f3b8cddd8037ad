package com.cyvizo.xlink.core

/**
 * Answers (type 0) and events (type 1) of a request.
 */
interface IRpcSend {
    fun sendResponse(rpcRequest: RpcRequest, data: Any?)

    fun sendCallback(rpcRequest: RpcRequest, data: Any?)

    fun sendError(rpcRequest: RpcRequest, code: Int, message: String?)

    fun methodNotFound(rpcRequest: RpcRequest)
}
