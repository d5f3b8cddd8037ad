/*
 * Streams a cloud download's progress to the RPC caller, then sends the result as a web path on
 * success or the bare error code on failure.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xlink.core.RpcRequest

class GetRpcProgressCallback(
    private val uiHelper: FileHelperRpcExtend,
    private val request: RpcRequest,
    private var record: String
): CloudCallback {
    override fun onSuccess(result: String) {
        uiHelper.rpcInstructionSend.sendCallback(
            request,
            FilePathHelper.localPathToWebPath(result)
        )
        println("cloud project download success")
    }

    override fun onProgress(progress: String) {
        println("cloud project download progress $progress")
        // record holds the last progress value sent, so a repeat such as 40 then 40 is dropped and
        // only a changed value is forwarded.
        if (record != progress) {
            uiHelper.rpcInstructionSend.sendCallback(request, progress)
        }
        record = progress
    }

    override fun onFailure(error: String, code: Int) {
        println("cloud project download fail $code")
        uiHelper.rpcInstructionSend.sendCallback(request, code)
    }
}
