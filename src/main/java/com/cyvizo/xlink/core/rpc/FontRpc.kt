/*
 * Answers getFontPaths with each path FileUtil lists under rootPath, prefixed by baseUrl and the
 * separator: with baseUrl "fonts", an entry "a.ttf" becomes "fonts/a.ttf" on Android. Other
 * methods go to extMethod.
 */
package com.cyvizo.xlink.core.rpc

import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

class FontRpc(private val rpcSend: IRpcSend, private val rootPath: String, private val baseUrl: String, private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {

        when (rpcRequest.method) {
            "getFontPaths" -> {
                rpcSend.sendResponse(rpcRequest, FileUtil.listFilePath(rootPath).map { baseUrl + File.separator + it })
            }
            else -> {
                extMethod?.invoke(rpcRequest)
            }
        }
    }
}
