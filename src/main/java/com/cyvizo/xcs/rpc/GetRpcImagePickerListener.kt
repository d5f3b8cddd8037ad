/*
 * Answers a getRpc image pick with the chosen or captured photo's URI, converted to a service
 * path, or with error -1 when picking is canceled.
 */
package com.cyvizo.xcs.rpc

import android.net.Uri
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.fragment.ImagePickerBottomSheetFragment
import com.cyvizo.xlink.core.RpcRequest

class GetRpcImagePickerListener(
    private val uiHelper: FileHelperRpcExtend,
    private val request: RpcRequest
) : ImagePickerBottomSheetFragment.ImagePickerListener {

    private fun responsePhoto(uri: Uri) {
        val imageFormat = uiHelper.getUriFileType(uri)
        // The URI's file type is added as an extension in a query suffix, so png gives
        // ?xcstest.png.
        uiHelper.rpcInstructionSend.sendResponse(
            request,
            FilePathHelper.localPathToServicePath(uri.toString()) + "?xcstest.$imageFormat"
        )
    }

    override fun onImageSelected(imageUri: Uri) {
        responsePhoto(imageUri)
    }

    override fun onCameraImageCaptured(imageUri: Uri) {
        responsePhoto(imageUri)
    }

    override fun onSelectCanceled() {
        uiHelper.rpcInstructionSend.sendError(request, -1, "onSelectedCanceled")
    }
}
