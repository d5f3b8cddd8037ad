/*
 * Dispatches RPC requests by method name, and each branch takes one of four paths. Some forward
 * the call to the page's window.openApi JavaScript functions on the main thread. Some read or
 * change the material repository and answer at once. Some open camera or web screens. Two
 * long-running operations, generateGCode and measureDistance, are answered later: the request and
 * its sender are parked in the shared companion map under the method name, and the matching
 * "…Callback" request looks them up, replies, and removes the entry. Material queries are returned
 * as a service path to a JSON file written under rootMaterialFileDir, not as inline data.
 */
package com.cyvizo.xcs.rpc

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xcs.camera.CameraEntryActivity
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.repository.MaterialRepository
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.MaterialFileUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Handles requests for one activity and one sender, and answers through rpcSend. The activity must
 * be a MainActivity for any WebView-backed method to run.
 */
class MaterialRpc(private val act: FragmentActivity, private val rpcSend: IRpcSend) : IRpc {

    companion object {
        /**
         * Lives in the companion, so every instance shares it. The key is the bare method name, so
         * at most one pending request per method is held, and a newer request replaces an older
         * one before its callback arrives.
         */
        val cacheRpc = mutableMapOf<String, Pair<IRpcSend, RpcRequest>>()
    }

    /**
     * Directory for the temporary JSON files that the material lookup branches write before
     * replying with their path.
     */
    val rootMaterialFileDir = "${FileUtil.getAppRootPth(act)}/material"

    val materialRepository = MaterialRepository(AppDatabase.getDatabase(act).materialDao())

    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "generateGCode" -> {
                val params = rpcRequest.params
                // Stored before forwarding because no reply is sent here; generateGCodeCallback
                // later finds this pair by the same method name and responds with the produced
                // file path.
                cacheRpc[rpcRequest.method] = rpcSend to rpcRequest
                convertRequest(rpcRequest, params)
            }

            "generateGCodeCallback" -> {
                val params = rpcRequest.params
                // Callback params are a JSON object, not an array; getString throws JSONException
                // when filePath is absent.
                val jo = JSONObject(params)
                val filePath = jo.getString("filePath")
                val method = "generateGCode"
                val pair = cacheRpc[method]
                pair?.let {
                    val send = it.first
                    val request = it.second
                    send.sendResponse(request, filePath)
                }
                // Removed whether or not a pair was found, so a callback with no pending request
                // does nothing and leaves the map clean.
                cacheRpc.remove(method)
            }

            "measureDistance" -> {
                cacheRpc[rpcRequest.method] = rpcSend to rpcRequest
                convertRequest(rpcRequest)
            }

            "measureDistanceCallback" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The first array element decides the outcome: true answers the parked request
                // with true, and false answers it with error code 0 and message "fail".
                val result = params[0].asBoolean
                val method = "measureDistance"
                val pair = cacheRpc[method]
                pair?.let {
                    val send = it.first
                    val request = it.second
                    if (result) {
                        send.sendResponse(request, result)
                    } else {
                        send.sendError(request, 0, "fail")
                    }
                }
                cacheRpc.remove(method)
            }

            "checkIsRealTimeBorder" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }

            "cancelWalkBorder" -> {
                // No result callback is given, so this method sends no reply of its own.
                convertRequest(rpcRequest)
            }

            "walkBorderByGCode" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val filePath = params[0].asString
                // The path is wrapped into an object literal passed straight into the script, e.g.
                // "/a.gc" becomes window.openApi.walkBorderByGCode({"filePath":"/a.gc"});.
                val jo = JSONObject()
                jo.put("filePath", filePath)
                convertRequest(rpcRequest, jo.toString(),false) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }

            "checkProcessStatus" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }

            "getDeviceInfo" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val processingType = params[0].asString
                // JSONObject.quote turns the value into a quoted, escaped string literal, e.g.
                // laser becomes window.openApi.getDeviceInfo("laser");.
                convertRequest(rpcRequest, JSONObject.quote(processingType), false) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }

            "checkDeviceStatus" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }

            "processByGCode" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val filePath = params[0].asString
                val jo = JSONObject()
                jo.put("filePath", filePath)
                convertRequest(rpcRequest, jo.toString(),false) {
                    // The page's result goes back through sendCallback instead of sendResponse,
                    // unlike the other forwarded calls.
                    rpcSend.sendCallback(rpcRequest, it)
                }
            }

            "cropImage" -> {
                // Kept in the public field before branching, so it is set even when an svg path
                // only shows a toast and opens no camera screen.
                cameraEditRequest = rpcRequest
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params[0].asString
                // Any path ending in svg gets a localized toast on the UI thread and no reply.
                if (filePath.endsWith("svg")) {
                    act.runOnUiThread {
                        Toast.makeText(
                            act,
                            LanguageUtil.getLanguageString("app_v2_2.str_svg_not_supported"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // The incoming request path is mapped to a local file path before the camera
                    // screen opens.
                    filePath = FilePathHelper.requestPathToLocalPath(filePath)
                    // 只保留文件路径，不保留query等数据
                    if (filePath.contains("?xcstest")) {
                        filePath = filePath.substringBefore("?xcstest")
                    }
                    println("cropImage imagePath: $filePath")
                    CameraEntryActivity.start(act, 150, filePath)
                }
            }

            "takePicture" -> {
                cameraEditRequest = rpcRequest
                CameraEntryActivity.start(act, 150)
            }

            "deleteMaterial" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val id = params[0].asLong
                materialRepository.deleteById(id)
                // Replies "success" right after the delete call, without checking whether a row
                // with that id existed.
                rpcSend.sendResponse(rpcRequest, "success")
            }

            "addMaterial" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val filePath = params[0].asString
                // The params name a file whose content must be a JSON array, because JSONArray
                // throws on anything else.
                val jsonData =
                    FileUtil.readFileI(FilePathHelper.requestPathToLocalPath(filePath))
                // Existing ids are handed to addMaterial; a null result from selectAllId becomes
                // an empty list.
                val ids = materialRepository.selectAllId()?.map { it.id } ?: mutableListOf()
                MaterialFileUtil.addMaterial(act, JSONArray(jsonData), ids)
                rpcSend.sendResponse(rpcRequest, "success")
            }

            "updateMaterial" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val filePath = params[0].asString
                val jsonData =
                    FileUtil.readFileI(FilePathHelper.requestPathToLocalPath(filePath))
                MaterialFileUtil.updateMaterial(act, JSONArray(jsonData))
                rpcSend.sendResponse(rpcRequest, "success")
            }

            "getAllOfficeMaterialIdAndUpdateAt" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val isCustom = params[0].asString
                // Each row becomes a map with a Long id and its updatedAt. A row whose updatedAt
                // is null throws at the !!, and a null query result sends null as the response.
                val data = materialRepository.selectIdAndUpdateAt(isCustom)?.map {
                    HashMap<String, Any>().apply {
                        put("id", it.id.toLong())
                        put("updatedAt", it.updatedAt!!)
                    }
                }
                rpcSend.sendResponse(rpcRequest, data)
            }

            "getMaterialByProductId" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val productId = params[0].asString
                // A one-element params array defaults isCustom to the string "false"; a second
                // element overrides it.
                var isCustom: String = "false"
                if (params.size() > 1) {
                    isCustom = params[1].asString
                }
                // Builds the text with Kotlin's List.toString, e.g. rows {"a":1} and {"b":2} give
                // [{"a":1}, {"b":2}]. A null query result yields "[]".
                val jsonList =
                    materialRepository.selectByProductId(productId, isCustom)?.map { it.jsonData }
                        ?.toString() ?: "[]"
                val materialDir = File(rootMaterialFileDir)
                if (!materialDir.exists()) {
                    materialDir.mkdirs()
                }
                // The millisecond timestamp gives each call its own file; the delete handles a
                // leftover file with the same name.
                val materialFile = File(materialDir, "temp_device_material_${System.currentTimeMillis()}.json")
                if (materialFile.exists()) {
                    materialFile.delete()
                }
                FileUtil.writeFileR(jsonList, materialFile.absolutePath)
                // 存储后获取分享路径
                val localPath = materialFile.absolutePath
                // Replies with the service path mapped from the local file, not with the JSON
                // itself.
                val reqPath =
                    FilePathHelper.localPathToServicePath(localPath)
                rpcSend.sendResponse(rpcRequest, reqPath)

            }

            "getMaterialByMaterialId" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val id = params[0].asLong
                val json = materialRepository.selectById(id )?.jsonData
                // An unknown id is reported as error code 1000 and no file is written.
                if (json == null) {
                    rpcSend.sendError(rpcRequest, 1000, "material not exist")
                } else {
                    val materialDir = File(rootMaterialFileDir)
                    if (!materialDir.exists()) {
                        materialDir.mkdirs()
                    }
                    val materialFile = File(materialDir, "temp_one_material_${System.currentTimeMillis()}.json")
                    if (materialFile.exists()) {
                        materialFile.delete()
                    }
                    FileUtil.writeFileR(json, materialFile.absolutePath)
                    // 存储后获取分享路径
                    val localPath = materialFile.absolutePath
                    val reqPath =
                        FilePathHelper.localPathToServicePath(localPath)
                    rpcSend.sendResponse(rpcRequest, reqPath)
                }
            }

            "isSupportWalkBorder" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }

            "closeWebView" -> {
                if (act is MainActivity) {
                    // Finishing the web fragment touches views, so it runs on the main dispatcher
                    // inside the activity's lifecycle scope; no reply is sent.
                    act.lifecycleScope.launch(Dispatchers.Main) {
                        act.takeIf {
                            it is MainActivity
                        }?.finishWebFragment()
                    }
                }
            }

            "didReceiveEvent" -> {
                val params = rpcRequest.params
                // Builds an event envelope whose inner data is the raw params text, so params must
                // already be valid JSON for the script to parse.
                val data =
                    "{\"data\":{\"service\":\"custom-material\",\"eventName\":\"${rpcRequest.method}\",\"data\":$params},\"type\":\"event\"}\n"
                if (act is MainActivity) {
                    act.lifecycleScope.launch(Dispatchers.Main) {
                        // Posts the envelope to every child frame and then also hands it to
                        // window.openApi.linkNativeCallBack on the main page; no reply is sent.
                        act.getFragmentWebView()?.evaluateJavascript(
                            "for (let i = 0; i < window.frames.length; i++) {\n" +
                                    "const iframeWindow = window.frames[i];\n" +
                                    "iframeWindow.postMessage({ 'from': 'app', 'resultData': $data }, " +
                                    "'/');\n" +
                                    "}\n" +
                                    "window.openApi.linkNativeCallBack($data)", null
                        )
                    }
                }
            }

            "openWebView" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val url = params[0].asString
                (act as? MainActivity)?.openWebInApp(url)
                rpcSend.sendResponse(rpcRequest, "1")
            }

            "deleteAllMaterial" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val isCustom = params[0].asString
                // Deletes by the isCustom string from the first parameter and replies "success".
                materialRepository.deleteByCustom(isCustom)
                rpcSend.sendResponse(rpcRequest, "success")
            }

            "updateUseTime" -> {
                val params: JsonArray =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val id = params[0].asLong
                // Stamps the material with the current time in milliseconds.
                materialRepository.updateModifyDate(id, System.currentTimeMillis())
                rpcSend.sendResponse(rpcRequest, "success")
            }

            else -> {
                // Unlisted methods are reported to the caller through this exception rather than
                // answered.
                throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
            }
        }
    }

    /**
     * Holds the request behind the latest cropImage or takePicture call; this class only writes
     * it.
     */
    var cameraEditRequest: RpcRequest? = null

    // 调用网页端 window.openApi 的同名方法，并把返回值转换为 Boolean/Int/String 后回调
    private fun convertRequest(rpcRequest: RpcRequest, params: Any? = null, isReverse: Boolean = false, resultCallBack: ((Any) -> Unit)? = null) {
        (act as? MainActivity)?.run {
            // Nothing runs unless act is a MainActivity, and in that case resultCallBack is never
            // invoked and no reply goes out.
            lifecycleScope.launch(Dispatchers.Main) {
                // Params are pasted in as literal script text, so callers pass JSON or quoted
                // strings, e.g. window.openApi.checkDeviceStatus(); with no params.
                val fun_params = if (params != null) {
                    "window.openApi.${rpcRequest.method}($params);"
                } else {
                    "window.openApi.${rpcRequest.method}();"
                }
                (if (isReverse) getFragmentWebView() else webView)?.evaluateJavascript(fun_params
                ) { result ->
                    println("MaterialRpc->${rpcRequest.method} result: $result")
                    // evaluateJavascript reports the value as JSON text. "true" becomes Boolean
                    // true and "42" becomes Int 42, while a JS string arrives still wrapped in
                    // quotes and is passed on unchanged.
                    resultCallBack?.invoke(when{
                        result == "true" || result == "false" -> result.toBoolean()
                        result.toIntOrNull() != null -> result.toInt()
                        else -> result
                    })
                }
            }
        }
    }
}
