/*
 * Second stage of a project upload: when the shot image upload succeeds, the project file upload
 * starts with the cloud result string as its first argument and the stored zip, token, URLs and
 * request after it.
 */
package com.cyvizo.xcs.rpc

import android.util.Log
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

class UploadShortFileCallback(
    private val temImageFilePath: String,
    private val uiHelper: FileHelperRpcExtend,
    private val fileCopyName: String,
    private val apiUrl: String?,
    private val toXcsFile: File,
    private val zipPath: String,
    private val token: String?,
    private val extId: String?,
    private val middleApiUrl: String,
    private val request: RpcRequest
) : CloudCallback {
    override fun onSuccess(result: String) {
        // The temporary image is removed on both success and failure, before anything else
        // happens.
        FileUtil.deleteFile(temImageFilePath)
        uiHelper.uploadProjectFile(
            result,
            fileCopyName,
            apiUrl,
            toXcsFile,
            zipPath,
            token,
            extId,
            middleApiUrl,
            request
        )
    }

    override fun onFailure(error: String, code: Int) {
        FileUtil.deleteFile(temImageFilePath)
        Log.e(uiHelper.TAG, "uploadShortFile fail , e is $error , code is $code")
        // On failure the upload chain stops here and the cloud error code goes to the caller;
        // progress always replies 0.
        uiHelper.rpcInstructionSend.sendCallback(request, code)
    }

    override fun onProgress(progress: String) {
        uiHelper.rpcInstructionSend.sendCallback(request, 0)
    }
}
