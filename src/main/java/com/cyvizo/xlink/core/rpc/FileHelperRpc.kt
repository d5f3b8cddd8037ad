/*
 * Serves file requests from the RPC channel. Each method name picks a branch that reads its
 * arguments from the request params as a JSON array, runs one FileUtil operation and replies
 * through rpcSend. Unknown methods are handed to extMethod; if extMethod is null, no reply is
 * sent.
 */
package com.cyvizo.xlink.core.rpc

import com.google.gson.JsonArray
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

class FileHelperRpc(private val rpcSend: IRpcSend, private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {

        when (rpcRequest.method) {
            "save" -> {
                val params =
                    InstructionParse.gson.fromJson<JsonArray>(rpcRequest.params, JsonArray::class.java).toList()
                // A params array with fewer than two elements makes params[0] or params[1] throw
                // an index exception before any file work is done.
                val savePath = params[0].asString
                val file = File(savePath)
                // An existing file is deleted before writing, so the write starts with no file at
                // that path. The reply echoes savePath rather than a success flag.
                if (file.exists()) {
                    file.delete()
                }
                FileUtil.writeFileR(params[1].asString, savePath)
                rpcSend.sendResponse(rpcRequest, savePath)
            }
            "read" -> {
                val params =
                    InstructionParse.gson.fromJson<JsonArray>(rpcRequest.params, JsonArray::class.java).toList()
                val readPath = params[0].asString
                val file = File(readPath)
                // A missing file gets an empty string as its reply instead of an error.
                if (!file.exists()) {
                    rpcSend.sendResponse(rpcRequest, "")
                    return
                }
                val base64 = FileUtil.readFileI(readPath)
                rpcSend.sendResponse(rpcRequest, base64)
            }
            "rename" -> {
                val params =
                    InstructionParse.gson.fromJson<JsonArray>(rpcRequest.params, JsonArray::class.java).toList()
                val public = params[0].asString
                val newContent = params[1].asString
                FileUtil.renameFile(public, newContent)
                // The reply is true in every case, because nothing here checks what renameFile
                // did.
                rpcSend.sendResponse(rpcRequest, true)
            }
            else -> {
                extMethod?.invoke(rpcRequest)
            }
        }
    }


}
