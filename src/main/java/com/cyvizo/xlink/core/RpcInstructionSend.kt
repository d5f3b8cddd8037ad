package com.cyvizo.xlink.core

/**
 * Turns each answer or event into an RpcResponse and hands it on as a JSON string.
 */
class RpcInstructionSend(private val send: (String) -> Unit) : IRpcSend {

    override fun sendResponse(rpcRequest: RpcRequest, data: Any?) {
        send(RpcResponse(rpcRequest.id, 0, rpcRequest.method, data))
    }

    override fun sendCallback(rpcRequest: RpcRequest, data: Any?) {
        send(RpcResponse(rpcRequest.id, 1, rpcRequest.method, data))
    }

    override fun sendError(rpcRequest: RpcRequest, code: Int, message: String?) {
        send(RpcResponse(rpcRequest.id, 0, rpcRequest.method, null, message ?: "error", code))
    }

    override fun methodNotFound(rpcRequest: RpcRequest) {
        sendError(rpcRequest, -1, "No method ${rpcRequest.method} in service ${rpcRequest.service}")
    }

    private fun send(response: RpcResponse) {
        send(InstructionParse.gson.toJson(response))
    }
}
