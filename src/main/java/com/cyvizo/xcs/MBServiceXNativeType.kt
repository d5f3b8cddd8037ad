/*
 * Registers the "xnative" service backed by NativeRpc, which gets the host activity, rpcSend and
 * the openWebInApp callback. The same object also receives activity results and login outcomes.
 * Each reply answers NativeRpc's pending picRequest, and nothing is sent when that is null.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.SuccessResult
import com.cyvizo.xcs.rpc.NativeRpc
import com.cyvizo.xcs.util.GsonGetHelper
import com.cyvizo.xlink.core.IRpc

class MBServiceXNativeType(val activity: AppCompatActivity, val openWebInApp: (url: String) -> Unit) :
    MBServiceType {
    override val name: String
        get() = "xnative"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name), IActivityResult, ILoginResult {
            override val iRpc: IRpc = NativeRpc(activity, rpcSend!!, openWebInApp)

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                // Only request code 140 is handled; other codes are ignored without a reply.
                if (requestCode == 140) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The success reply is a map whose imagePath is the service path of
                        // CorrectHelper.correctFilePath(); the result intent is not read.
                        val map = mutableMapOf("imagePath" to FilePathHelper.localPathToServicePath(CorrectHelper.correctFilePath()))
                        Log.e(TAG, "插入画布最终传递给web的数据：success -> ${GsonGetHelper.gson.toJson(map)}")
                        (iRpc as NativeRpc).picRequest?.let {
                            rpcSend.sendResponse(it, map)
                        }
                    } else {
                        Log.e(TAG, "插入画布最终传递给web的数据：error")
                        (iRpc as NativeRpc).picRequest?.let {
                            // A result that is not OK is answered with an empty string rather than
                            // an error.
                            rpcSend.sendResponse(it, "")
                        }
                    }
                }
            }


            override fun loginSuccess(successResult: SuccessResult) {
                (iRpc as NativeRpc).picRequest?.let {
                    // The whole SuccessResult object is passed to sendResponse as the reply data.
                    rpcSend.sendResponse(it, successResult)
                }
            }

            override fun loginError(errorResult: ErrorResult) {
                (iRpc as NativeRpc).picRequest?.let {
                    try {
                        // The error is sent with code 0 and the result's message; any Throwable
                        // thrown while sending is printed and swallowed, so it does not reach the
                        // caller of loginError.
                        rpcSend.sendError(it, 0, errorResult.errorMessage)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

        }
    }


}
