/*
 * Registers the "xfile" service, whose service object handles file RPCs through
 * FileHelperRpcExtend and also receives results from screens that those RPCs open. The init block
 * builds the extend around the inherited rpcSend and stores it in the outer lateinit field, so
 * that field is readable only after getService has run. Each later call to getService replaces it.
 * onActivityResult maps request codes to a reply on the extend's pending picRequest: a
 * service-path string with a file-type suffix, a copied path, null or an empty string.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.FileHelperRpcExtend
import com.cyvizo.xcs.util.FileUriUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.util.FileUtil

class MBServiceXFileType(val activity: FragmentActivity) : MBServiceType {
    /**
     * Assigned only inside getService's init block; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fileHelperRpcExtend: FileHelperRpcExtend

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name), IActivityResult {
            override val iRpc: IRpc

            init {
                // The superclass constructor, including its rpcSend initializer, runs before this
                // block, so rpcSend is already set here.
                val extend = FileHelperRpcExtend(activity, rpcSend!!)
                fileHelperRpcExtend = extend
                iRpc = extend.getRpc()
            }

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                // Every branch replies only when picRequest is non-null, and nothing here clears
                // picRequest after replying.
                when (requestCode) {
                    100 -> {
                        if (resultCode == Activity.RESULT_OK) {
                            if (data?.data != null) {
                                val uri = data?.data!!
                                val fileType = getUriFileType(uri)
                                fileHelperRpcExtend.picRequest?.let {
                                    // The reply is the service path of the URI string with
                                    // "?xcstest." and the file type appended; a type of "jpg"
                                    // gives a path ending in "?xcstest.jpg".
                                    rpcSend?.sendResponse(
                                        it,
                                        FilePathHelper.localPathToServicePath(
                                            data?.data?.toString() ?: ""
                                        ) + "?xcstest.$fileType"
                                    )
                                }
                            } else {
                                // An OK result without a URI is answered with null, the same as a
                                // cancel.
                                fileHelperRpcExtend.picRequest?.let {
                                    rpcSend?.sendResponse(it, null)
                                }
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // Result codes other than OK and CANCELED get no reply under code 100.
                            fileHelperRpcExtend.picRequest?.let {
                                rpcSend?.sendResponse(it, null)
                            }
                        }
                    }
                    101 -> {
                        if (resultCode == Activity.RESULT_OK) {
                            // The image location comes from the cameraUri stored by the extend,
                            // not from the intent; when it is null, the method returns without
                            // replying, so the pending request gets no answer.
                            if (fileHelperRpcExtend.cameraUri == null) {
                                return
                            }
                            val uri = fileHelperRpcExtend.cameraUri!!
                            val fileType = getUriFileType(uri)
                            fileHelperRpcExtend.picRequest?.let {
                                rpcSend?.sendResponse(
                                    it,
                                    FilePathHelper.localPathToServicePath(
                                        fileHelperRpcExtend.cameraUri.toString()
                                    ) + "?xcstest.${fileType}"
                                )
                            }
                        } else {
                            fileHelperRpcExtend.picRequest?.let {
                                rpcSend?.sendResponse(it, null)
                            }
                        }
                    }
                    // 110 and 120 share one path. A result that is not OK is answered with null.
                    110, 120 -> {
                        if (resultCode == Activity.RESULT_OK) {
                            if (data?.data != null) {
                                val uri = data?.data!!
                                val fileType = getUriFileType(uri)
                                fileHelperRpcExtend.picRequest?.let {
                                    rpcSend?.sendResponse(
                                        it,
                                        FilePathHelper.localPathToServicePath(
                                            data?.data?.toString() ?: ""
                                        ) + "?xcstest.${fileType}"
                                    )
                                }
                            } else {
                                fileHelperRpcExtend.picRequest?.let {
                                    rpcSend?.sendResponse(it, null)
                                }
                            }
                        } else {
                            fileHelperRpcExtend.picRequest?.let {
                                rpcSend?.sendResponse(it, null)
                            }
                        }
                    }
                    // Code 130 does not check resultCode; the presence of a URI alone decides, and
                    // the value from copySystemFileProject is sent as it is.
                    130 -> {
                        if (data?.data != null) {
                            val uri = fileHelperRpcExtend.copySystemFileProject(data?.data)

                            fileHelperRpcExtend.picRequest?.let {
                                rpcSend?.sendResponse(
                                    it,
                                    uri
                                )
                            }
                        } else {
                            fileHelperRpcExtend.picRequest?.let {
                                rpcSend?.sendResponse(it, null)
                            }
                        }
                    }
                    else -> {
                        // Unknown request codes are answered with an empty string rather than
                        // null.
                        fileHelperRpcExtend.picRequest?.let {
                            rpcSend?.sendResponse(it, "")
                        }
                    }
                }
            }

            /**
             * The real file name is resolved through the activity, and FileUtil derives the type
             * from that name rather than from the URI text.
             */
            private fun getUriFileType(data: Uri): String {
                val fileRealName = FileUriUtil.getFileRealNameFromUri(activity, data)
                return FileUtil.getFileType(fileRealName)
            }
        }
    }

    /**
     * Passed to MBServiceXCS as serviceName, so it labels every response and event this service
     * sends.
     */
    override val name: String
        get() = "xfile"
}
