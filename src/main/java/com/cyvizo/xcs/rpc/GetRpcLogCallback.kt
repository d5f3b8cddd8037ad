/*
 * Relays a log upload's cloud outcome to the RPC caller as a map: code 1 with the returned URL on
 * success, the failure code unchanged on failure, and code 0 with the progress text while
 * uploading.
 */
package com.cyvizo.xcs.rpc

import android.util.Log
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil

class GetRpcLogCallback(
    private val uiHelper: FileHelperRpcExtend,
    private val zipPath: String,
    private val request: RpcRequest
) : CloudCallback {
    override fun onSuccess(result: String) {
        Log.e(uiHelper.TAG, "uploadXcsPhoto success , result is $result")
        // The zip at zipPath is deleted only on success, so a failed upload leaves it in place.
        FileUtil.deleteFile(zipPath)
        uiHelper.rpcInstructionSend.sendCallback(
            request, mapOf(
                "code" to 1,
                "url" to result
            )
        )
    }

    override fun onFailure(error: String, code: Int) {
        Log.e(uiHelper.TAG, "uploadXcsPhoto fail , e is $error , code is $code")
       uiHelper.rpcInstructionSend.sendCallback(
            request, mapOf(
                "code" to code
            )
        )
    }

    override fun onProgress(progress: String) {
        uiHelper.rpcInstructionSend.sendCallback(
            request, mapOf(
                "code" to 0,
                "progress" to progress
            )
        )
    }
}
