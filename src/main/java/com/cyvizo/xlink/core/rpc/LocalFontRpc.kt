/*
 * Answers getFontPaths by listing every directory in fontFilePaths, in array order, into one list
 * of URLs built from baseUrl plus the separator. Other methods go to extMethod, or get no reply
 * when it is null.
 */
package com.cyvizo.xlink.core.rpc

import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

class LocalFontRpc(
    private val rpcSend: IRpcSend,
    private val fontFilePaths: Array<String>,
    private val baseUrl: String,
    private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "getFontPaths" -> {
                val urls = ArrayList<String>()
                fontFilePaths.forEach {
                    // The filter checks only the file name, so MiuiEx-Light.ttf is dropped
                    // whichever directory it is in.
                    val list = FileUtil.listFilePath(it).filter { File(it).name!="MiuiEx-Light.ttf" }
                    urls.addAll(list.map { fontName -> baseUrl + File.separator + fontName })
                }
                rpcSend.sendResponse(rpcRequest, urls)
            }
            else -> {
                extMethod?.invoke(rpcRequest)
            }
        }
    }
}
