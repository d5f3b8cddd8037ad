/*
 * Connects the middleware's request/response service interface to an RPC handler that each
 * subclass supplies as iRpc. process turns a Request into an RpcRequest and hands it to
 * iRpc.handle. Replies come back later as JSON strings through rpcSend, which answers the delegate
 * with a WebResponse or forwards an event. The callback passed to process is not used, so results
 * reach the caller only through delegate.
 */
package com.cyvizo.xcs

import android.app.Activity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.RpcInstructionSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.RpcResponse

abstract class MBServiceXCS(override val delegate: MBResponseDelegate, val serviceName: String) : MBService {
    val TAG = MBServiceXCS::class.java.simpleName
    abstract val iRpc: IRpc

    // Type 0 answers a request, type 1 is forwarded as an event
    val rpcSend = RpcInstructionSend {
        // A new Gson is created for each message, and a string that does not parse as RpcResponse
        // makes fromJson throw inside the callback.
        val response = Gson().fromJson(it, RpcResponse::class.java)
        if (response.type == 0) {
            // A null method becomes an empty string and null data becomes an empty map, so
            // WebResponse gets non-null values for these two fields.
            val webResponse = WebResponse(
                id = response.id,
                service = serviceName,
                method = response.method ?: "",
                data = response.data ?: mutableMapOf<String, Any>(),
                error = response.message,
                code = response.code
            )
            delegate.response(webResponse)
        } else if (response.type == 1) {
            // Event data is passed as it arrives and may be null; types other than 0 and 1 are
            // dropped without a reply.
            delegate.send(MBEvent(serviceName, response.method ?: "", response.data))
        }
    }

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // The service name is taken from the request rather than serviceName, and params are
        // re-serialized to a JSON string.
        val rpcRequest =
            RpcRequest(request.id, request.service, request.method, params = Gson().toJson(request.params))
        iRpc.handle(rpcRequest)
    }

}
