/*
 * Forwards several cloud transfer tasks to one RPC request, and each callback carries its task id
 * so the caller can tell the tasks apart.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.MultiCloudCallback
import com.cyvizo.xlink.core.RpcRequest

class GetRpcMultiCallback(
    private val uiHelper: FileHelperRpcExtend,
    private val request: RpcRequest,
    private val allPath: String
): MultiCloudCallback {
    override fun onSuccess(id: String, result: String) {
        // Success reports code 1 with allPath, which is the same for every task, and the result
        // string is not sent.
        uiHelper.rpcInstructionSend.sendCallback(request, mapOf(
            "code" to 1,
            "taskId" to id,
            "path" to allPath
        ))
    }

    override fun onProgress(id: String, progress: String) {
        println("cloud project download progress $progress")
        uiHelper.rpcInstructionSend.sendCallback(request, mapOf(
            "code" to 0,
            "taskId" to id,
            "progressValue" to progress
        ))
    }

    override fun onFailure(id: String, error: String, code: Int) {
        // A failure passes the cloud error code through as code.
        println("cloud project download fail $error")
        uiHelper.rpcInstructionSend.sendCallback(request, mapOf(
            "code" to code,
            "taskId" to id
        ))
    }
}
