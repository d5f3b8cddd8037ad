/*
 * Finishes the image step of getRpc. On cloud success it re-encodes the downloaded image into a
 * temporary file named with the current milliseconds, moves that file back onto the image path,
 * and only then starts the project download with the stored arguments. A break in that chain, or a
 * cloud failure, replies -1 to the request, while progress replies 0.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.util.Base64Util
import com.cyvizo.xlink.core.RpcRequest
import java.io.File

class GetRpcImageDownloadCallback(
    private val uiHelper: FileHelperRpcExtend,
    private val toImagePathFile: File,
    private val toXcsFile: File,
    private val md5File: String,
    private val id: Long,
    private val name: String,
    private val extId: String,
    private val request: RpcRequest,
    // Project download step of getRpc, run once the shot image has been stored
    private val downloadProjectFile: (
        File,
        String,
        Long,
        String,
        String,
        FileHelperRpcExtend,
        RpcRequest
    ) -> Unit
) : CloudCallback {
    override fun onSuccess(result: String) {
        val temImageFile =
            File(uiHelper.localShotImageStart + File.separator + System.currentTimeMillis() + uiHelper.projectShotSuffix)
        val base64 = Base64Util.imageFileToBase64(toImagePathFile.path)
        // Because run is inline, the return inside it leaves onSuccess itself, so the -1 below is
        // sent only when base64 is null or saving fails.
        base64?.run {
            if (Base64Util.saveBase64ToFile(this, temImageFile)) {
                uiHelper.renameTo(temImageFile, toImagePathFile)
                downloadProjectFile(
                    toXcsFile,
                    md5File,
                    id,
                    name,
                    extId,
                    uiHelper,
                    request
                )
                return
            }
        }
        uiHelper.rpcInstructionSend.sendCallback(request, -1)
    }

    override fun onFailure(error: String, code: Int) {
        uiHelper.rpcInstructionSend.sendCallback(request, -1)
    }

    override fun onProgress(progress: String) {
        uiHelper.rpcInstructionSend.sendCallback(request, 0)
    }
}
