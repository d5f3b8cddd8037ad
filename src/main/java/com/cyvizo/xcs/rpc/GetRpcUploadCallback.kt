/*
 * Turns an OkHttp upload response into an RPC callback by wrapping the response body as the value
 * of a data field.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xlink.core.RpcRequest
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetRpcUploadCallback(
    private val uiHelper: FileHelperRpcExtend,
    private val request: RpcRequest
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        println("upload onFailure")
        e.printStackTrace()
        // A network failure and a failed body read both reply -1.
        uiHelper.rpcInstructionSend.sendCallback(request, -1)
    }

    override fun onResponse(call: Call, response: Response) {
        println("upload success")
        try {
            val data = response.body?.string()
            // The body is inserted raw, so [1] becomes {"data":[1]} and a null body becomes
            // {"data":null}.
            val requestResult = "{\"data\":${data}}"
            uiHelper.rpcInstructionSend.sendCallback(request, requestResult)
        } catch (e: Exception) {
            uiHelper.rpcInstructionSend.sendCallback(request, -1)
            e.printStackTrace()
        }
    }
}
