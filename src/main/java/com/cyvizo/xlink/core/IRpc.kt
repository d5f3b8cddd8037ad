package com.cyvizo.xlink.core

/**
 * Handles one request of an x* service; answers go out through an IRpcSend.
 */
interface IRpc {
    fun handle(rpcRequest: RpcRequest)
}
