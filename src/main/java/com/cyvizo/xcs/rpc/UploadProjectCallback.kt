/*
 * Reports the result of the final add-project request to the RPC caller by mapping the HTTP status
 * to a callback code.
 */
package com.cyvizo.xcs.rpc

import android.util.Log
import com.cyvizo.xcs.cloud.CloudUpload
import com.cyvizo.xlink.core.RpcRequest
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadProjectCallback(
    private val uiHelper: FileHelperRpcExtend,
    private val request: RpcRequest,
    private val urlImage: String?,
    private val urlProject: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e(uiHelper.TAG, "add project fail , e is $e")
        // A transport failure replies -3 when the shared CloudUpload instance is marked canceled
        // and -1 otherwise, then the cancel flag is reset so the next upload starts uncanceled.
        uiHelper.rpcInstructionSend.sendCallback(
            request,
            if (CloudUpload.instance.isCanceled) -3 else -1
        )
        CloudUpload.instance.performCancelState(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status code is used, so the response is closed first. 200 replies 1, 20101 is
        // passed through unchanged, and any other status replies -1.
        response.close()
        when (response.code) {
            200 -> {
                uiHelper.rpcInstructionSend.sendCallback(request, 1)
                println("add project success:shotImageUrl: $urlImage projectUrl: $urlProject")
                return
            }
            20101 -> {
                uiHelper.rpcInstructionSend.sendCallback(request, response.code)
                return
            }
            else -> {
                uiHelper.rpcInstructionSend.sendCallback(request, -1)
                return
            }
        }
    }
}
