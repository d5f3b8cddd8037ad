/*
 * After a cloud project download succeeds, stores the project in the local repository with the
 * given id, name and extId and with both dates set to now, then replies 1. Progress text is
 * forwarded as is, and a download failure replies -1.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xlink.core.RpcRequest
import java.util.Date

class GetRpcSaveCallback(
    private val id: Long,
    private val name: String,
    private val extId: String,
    private val uiHelper: FileHelperRpcExtend,
    private val request: RpcRequest
) : CloudCallback {
    override fun onSuccess(result: String) {
        val projectInfo =
            ProjectInfo(id, name, Date(), Date(), 0, extId)
        // An insert exception is turned into an error response with code 0 and does not propagate
        // out of the callback.
        try {
            uiHelper.projectRepository.insert(projectInfo)
            uiHelper.rpcInstructionSend.sendCallback(request, 1)
            println("cloud project download success")
        } catch (e: Exception) {
            uiHelper.rpcInstructionSend.sendError(request, 0, "保存数据库失败")

        }
    }

    override fun onFailure(error: String, code: Int) {
        println("cloud project download fail $error")
        uiHelper.rpcInstructionSend.sendCallback(request, -1)
    }

    override fun onProgress(progress: String) {
        println("cloud project download progress $progress")
        uiHelper.rpcInstructionSend.sendCallback(request, progress)
    }
}
