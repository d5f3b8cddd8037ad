/*
 * Answers basic system queries: a fixed platform name, the files FileUtil lists under
 * /system/fonts with no URL prefix (unlike FontRpc), and the device IP from NetWorkUtil using act.
 * Other methods go to extMethod, or get no reply when it is null.
 */
package com.cyvizo.xlink.core.rpc

import android.app.Activity
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import com.cyvizo.xlink.core.util.NetWorkUtil

class SystemRpc(private val act: Activity, private val rpcSend: IRpcSend, private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {

        when (rpcRequest.method) {
            "getPlatform" -> {
                rpcSend.sendResponse(rpcRequest,"Android")
            }
            "getFontPaths" -> {
                rpcSend.sendResponse(rpcRequest,FileUtil.listFilePath("/system/fonts"))
            }
            "getLocalIp" -> {
                rpcSend.sendResponse(rpcRequest,NetWorkUtil.getIpAddress(act))
            }
            else -> {
                extMethod?.invoke(rpcRequest)
            }
        }
    }
}
