/*
 * Service type named custom-material whose service is backed by a MaterialRpc. It also receives
 * activity results. Results for request codes 100 and 150 answer the camera edit request that the
 * MaterialRpc holds as pending, then clear it.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.MaterialRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceMaterialType(val activity: FragmentActivity) : MBServiceType {

    override val name = "custom-material"


    override fun getService(delegate: MBResponseDelegate): MBService {
        // IActivityResult lets the host forward onActivityResult calls to this service.
        return object : MBServiceXCS(delegate, name), IActivityResult {

            override val iRpc: IRpc = MaterialRpc(activity, rpcSend)


            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                when (requestCode) {
                    // Code 100 only handles non-OK results here, answering with an empty string.
                    // An OK result leaves the pending request untouched.
                    100 -> {
                        // The cast holds because iRpc is always created as a MaterialRpc just
                        // above.
                        val materialRpc = iRpc as MaterialRpc
                        if (resultCode != Activity.RESULT_OK) {
                            //取消图片编辑
                            materialRpc.cameraEditRequest?.run {
                                rpcSend.sendResponse(this, "")
                            }
                            // Cleared so the same request is not answered twice.
                            materialRpc.cameraEditRequest = null
                        }
                    }

                    // Code 150 answers with the cropped photo path when the result is OK, or with
                    // an empty string when it is cancelled.
                    150 -> {
                        val materialRpc = iRpc as MaterialRpc
                        if (resultCode == Activity.RESULT_OK) {
                            //图片裁剪结果
                            val cropPhotoPath = data?.getStringExtra("photoPath")
                            materialRpc.cameraEditRequest?.run {
                                if (cropPhotoPath!=null)
                                // The local path is returned in localhost/ web form so the page
                                // can load it through the local file route.
                                rpcSend.sendResponse(this, FilePathHelper.localPathToWebPath(cropPhotoPath))
                            }
                        } else {
                            //取消图片编辑
                            materialRpc.cameraEditRequest?.run {
                                rpcSend.sendResponse(this, "")
                            }
                        }
                        // Cleared whatever the outcome, ending the pending edit.
                        materialRpc.cameraEditRequest = null
                    }
                }
            }

        }
    }

}
