/*
 * Routes RPC requests to native Android features by their method name, reading most parameters as
 * a Gson JsonArray and replying through the IRpcSend that the owner provides. Some branches reply
 * at once, some reply later from a callback (picture correction, review checks, downloads), and
 * some send no reply at all. takePicture and openLogin keep their request in picRequest, while
 * startVideoRecordAndCorrect records the sender and request in the shared localMapping for later
 * use. Methods not listed go to extMethod, and when that is null a NoMatchMethodException is
 * thrown.
 */
package com.cyvizo.xcs.rpc

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xcs.Statistic
import com.cyvizo.xcs.camera.CameraActivity
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.download.FileDownloadHelper
import com.cyvizo.xcs.login.LoginHelper
import com.cyvizo.xcs.login.LoginType
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.AppReviewsHelper
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.PasteboardContent
import com.cyvizo.xcs.util.VibrationHelper
import com.cyvizo.xcs.util.copyToPasteboard
import com.cyvizo.xcs.util.pasteFromPasteboard
import com.cyvizo.xcs.util.pasteboardHaveContent
import com.cyvizo.xcs.util.safeGetParam
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import com.cyvizo.xlink.core.util.NetUtil
import java.io.File
import java.util.UUID

/**
 * act supplies the Context for helpers and starts activities, openWebInApp receives the URL of the
 * openWebInApp method, and extMethod handles any method name the when block does not match.
 */
class NativeRpc(
    private val act: AppCompatActivity,
    private val rpcSend: IRpcSend,
    private val openWebInApp: (url: String) -> Unit,
    private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null
) :
    IRpc {

    val TAG = "NativeRpc"

    companion object {
        /**
         * Lives in the companion, so every NativeRpc instance shares it; entries are keyed by
         * device key, a repeated key replaces the earlier pair, and this class only adds entries.
         */
        val localMapping = mutableMapOf<String, Pair<IRpcSend, RpcRequest>>()
    }

    /**
     * Lazy, so the helper is built on the first commonIntentInvoke call and then reused with the
     * same act, rpcSend and extMethod.
     */
    val commonIntentInvokeHelper by lazy {
        CommonIntentInvokeHelper(act, rpcSend, extMethod)
    }

    /**
     * Overwritten by each takePicture and openLogin request; this class sets it but never reads
     * it.
     */
    var picRequest: RpcRequest? = null

    @Throws(NoMatchMethodException::class)
    override fun handle(rpcRequest: RpcRequest) {
        println()
        when (rpcRequest.method) {
            "correctPicture" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                CorrectHelper.bindCorrectPictureData(
                    act,
                    params
                ) {
                    // The callback gets a local path, which is converted to a service path before
                    // it is sent as the reply.
                    rpcSend.sendResponse(
                        rpcRequest,
                        FilePathHelper.localPathToServicePath(
                            it
                        )
                    )
                }
            }
            "generateImpactFeedback" -> {
                VibrationHelper.vibrate(act)
            }
            "isNetConnection" -> {
                val isConnect = NetUtil.isNetConnection(act)
                rpcSend.sendResponse(rpcRequest, isConnect)
            }
            "showAppReviews" -> {
                AppReviewsHelper.showAppReviews(act)
            }
            "isAllowReviews" -> {
                // Once a true answer has been saved, later calls reply false without asking again:
                // the first call asks, gets true, saves the state and replies true, and the second
                // call replies false straight away.
                if (Statistic.getAppReviewsState(act)) {
                    rpcSend.sendResponse(rpcRequest, false)
                } else {
                    AppReviewsHelper.isAllowReviews {
                        if (it) {
                            Statistic.saveAppReviewsState(act)
                        }
                        rpcSend.sendResponse(rpcRequest, it)
                    }
                }
            }
            "pasteboardHaveContent" -> {
                rpcSend.sendResponse(rpcRequest, pasteboardHaveContent(act))
            }
            "pasteFromPasteboard" -> {
                val content = pasteFromPasteboard(act)
                // A null result and any content that is neither text nor image both get an
                // empty-string reply.
                if (content != null) {
                    if (content is PasteboardContent.Text) {
                        rpcSend.sendResponse(
                            rpcRequest,
                            mutableMapOf(
                                "type" to "text",
                                "content" to content.value
                            )
                        )
                    } else if (content is PasteboardContent.Image) {
                        // The image reply is the URI's service path with a "?xcstest.<type>"
                        // suffix, so a png URI becomes "<servicePath>?xcstest.png".
                        val type = FileTypeUtil.getUriFileType(act, content.value)
                        var uri = content.value.toString()
                        uri = FilePathHelper.localPathToServicePath(uri)

                        rpcSend.sendResponse(
                            rpcRequest,
                            mutableMapOf(
                                "type" to "image",
                                "content" to "$uri?xcstest.$type"
                            )
                        )
                    } else {
                        rpcSend.sendResponse(
                            rpcRequest, ""
                        )
                    }
                } else {
                    rpcSend.sendResponse(
                        rpcRequest, ""
                    )
                }
            }
            "copyToPasteboard" -> {

                val params: JsonArray = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                // params must hold a string at index 0, and no response is sent after copying.
                val content = params[0].asString
                copyToPasteboard(act, content)
            }
            "deviceDidConnect" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                // A missing first parameter counts as connected, so only an explicit false closes
                // the video record screen; the reply is "1" in both cases.
                var isConnect = true
                params.safeGetParam(0)?.let {
                    isConnect = it.asBoolean
                }
                Log.e(TAG, "deviceDidConnect is invoke , data is -> $isConnect")
                if (isConnect.not()) {
                    VideoRecordAndPreviewActivity.finishActivity()
                }
                rpcSend.sendResponse(rpcRequest, "1")
            }
            "commonIntentInvoke" -> {
                commonIntentInvokeHelper.handlerIntent(rpcRequest)
            }
            "takePicture" -> {
                // No response is sent from this branch; the request stays in picRequest and the
                // camera screen is started after the picture data is bound.
                picRequest = rpcRequest
                val params: JsonArray = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                CorrectHelper.bindTakePictureData(params)
                CameraActivity.start(act, 140)
            }
            "updateLanguageType" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                val param0 = params[0].asString
                // The reply "1" is sent after setLanguage returns.
                LanguageUtil.setLanguage(act, param0)
                rpcSend.sendResponse(rpcRequest, "1")
            }
            "startVideoRecordAndCorrect" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                // Without a first parameter the key stays empty, so all such calls share a single
                // localMapping entry.
                var deviceKey = ""
                params.safeGetParam(0)?.let {
                    deviceKey = it.asString
                }

                VideoRecordAndPreviewActivity.start(act, deviceKey)
                // No reply is sent here; the sender and request are stored only after the activity
                // start has been requested.
                localMapping[deviceKey] = rpcSend to rpcRequest
            }
            "openWebInApp" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                val param0 = params[0].asString

                openWebInApp(param0)
                rpcSend.sendResponse(rpcRequest, "1")
            }

            "openLogin" -> act.runOnUiThread {
                // This assignment comes before the type check, so an unregistered type still
                // replaces the stored request.
                picRequest = rpcRequest
                val loginType = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )[0].asString

                // Only Google and Apple are registered (MainActivity.registerLogin); any other
                // value, including an empty string, is answered with an error.
                val type = when (loginType) {
                    "google" -> {
                        LoginType.GOOGLE
                    }
                    "apple" -> {
                        LoginType.APPLE
                    }
                    else -> {
                        rpcSend.sendError(rpcRequest, -1, "Login type $loginType is not registered")
                        return@runOnUiThread
                    }
                }

                // No success reply is sent from this branch itself.
                LoginHelper.instance.startLogin(type, act)
            }
            "downloadAndOpenFile" -> {
                // Both params[0] and params[1] must be strings; otherwise the error lands in the
                // catch below, which prints it and replies with code -1.
                try {
                    val params: JsonArray = InstructionParse.gson.fromJson(
                        rpcRequest.params, JsonArray::class.java
                    )
                    val url = params[0].asString
                    val fileName = params[1].asString

                    // Files go into a "download" folder under the app root, which createDirs
                    // builds if it is missing.
                    val downloadOpen = File(FileUtil.getAppRootPth(act), "download")
                    val name = let {
                        // The name is chosen in this order: the given fileName; otherwise a random
                        // UUID plus the detected type (a url whose type is found as "pdf" gives
                        // "<uuid>.pdf"); otherwise the name taken from the url path.
                        if (TextUtils.isEmpty(fileName)) {
                            val fileType = FileTypeUtil.getFileType(url)
                            val name = if (TextUtils.isEmpty(fileType)) {
                                url.getFileNameFromPath()
                            } else {
                                "${UUID.randomUUID()}.$fileType"
                            }
                            return@let name
                        } else {
                            return@let fileName
                        }
                    }

                    //删除旧文件
                    FileUtil.createDirs(downloadOpen.absolutePath)
                    val downloadOpenDirPath =
                        "${downloadOpen.absolutePath}${File.separator}$name"
                    val downloadOpenFile = File(downloadOpenDirPath)
                    // A name such as "../x" resolves outside the download folder and is refused
                    // with code -1 before anything is deleted or downloaded.
                    if (!isInsideDir(downloadOpen, downloadOpenFile)) {
                        rpcSend.sendResponse(
                            rpcRequest,
                            mutableMapOf("code" to -1, "msg" to "invalid file name")
                        )
                        // This return leaves handle itself, not just the branch.
                        return
                    }
                    // The old file is removed so the download writes to a fresh path.
                    if (downloadOpenFile.exists()) {
                        downloadOpenFile.delete()
                    }
                    val fileDownloadHelper = FileDownloadHelper()
                    fileDownloadHelper.downloadProjectFile(
                        downloadOpenFile,
                        url,
                        object : CloudCallback {
                            // MainActivity is started with the downloaded path in the "path"
                            // extra, and then code 0 is sent.
                            override fun onSuccess(result: String) {
                                val intent = Intent(act, MainActivity::class.java)
                                intent.putExtra("path", downloadOpenDirPath)
                                act.startActivity(intent)
                                rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to 0))
                            }

                            override fun onProgress(progress: String) {}
                            // Only the error text is sent back, together with code -1; errCode is
                            // not included in the reply.
                            override fun onFailure(error: String, errCode: Int) {
                                rpcSend.sendResponse(
                                    rpcRequest,
                                    mutableMapOf("code" to -1, "msg" to error)
                                )
                            }

                        })

                } catch (e: Throwable) {
                    e.printStackTrace()
                    rpcSend.sendResponse(
                        rpcRequest,
                        mutableMapOf("code" to -1, "msg" to (e.message ?: e.toString()))
                    )
                }
            }
            "downloadAndShareFile" -> {
                try {
                    val params: JsonArray = InstructionParse.gson.fromJson(
                        rpcRequest.params, JsonArray::class.java
                    )
                    val url = params[0].asString
                    val fileName = params[1].asString

                    // Unlike downloadAndOpenFile, the folder is "download_share" and there is no
                    // UUID fallback: an empty fileName always uses the name taken from the url
                    // path.
                    val downloadOpen = File(FileUtil.getAppRootPth(act), "download_share")
                    val name = let {
                        if (TextUtils.isEmpty(fileName)) {
                            url.getFileNameFromPath()

                        } else {
                            fileName
                        }
                    }
                    //删除旧文件
                    FileUtil.createDirs(downloadOpen.absolutePath)
                    val downloadOpenDirPath =
                        "${downloadOpen.absolutePath}${File.separator}$name"
                    val downloadOpenFile = File(downloadOpenDirPath)
                    // The same canonical-path check as in downloadAndOpenFile applies, and the
                    // same invalid-name reply is sent.
                    if (!isInsideDir(downloadOpen, downloadOpenFile)) {
                        rpcSend.sendResponse(
                            rpcRequest,
                            mutableMapOf("code" to -1, "msg" to "invalid file name")
                        )
                        return
                    }
                    if (downloadOpenFile.exists()) {
                        downloadOpenFile.delete()
                    }
                    val fileDownloadHelper = FileDownloadHelper()
                    fileDownloadHelper.downloadProjectFile(
                        downloadOpenFile,
                        url,
                        object : CloudCallback {
                            override fun onSuccess(result: String) {
                                // The share step runs before the code 0 reply.
                                IntentUtil.shareFile(act, downloadOpenDirPath)
                                rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to 0))
                            }

                            override fun onProgress(progress: String) {}
                            override fun onFailure(error: String, errCode: Int) {
                                rpcSend.sendResponse(
                                    rpcRequest,
                                    mutableMapOf("code" to -1, "msg" to error)
                                )
                            }

                        })

                } catch (e: Throwable) {
                    e.printStackTrace()
                    rpcSend.sendResponse(
                        rpcRequest,
                        mutableMapOf("code" to -1, "msg" to (e.message ?: e.toString()))
                    )
                }
            }
            else -> extMethod?.invoke(rpcRequest)
                ?: throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
        }
    }

    /**
     * Both paths are made canonical so that ".." and symbolic links are resolved before comparing.
     * Adding the separator keeps a sibling such as ".../download2/a" from matching the base
     * ".../download", and "/root/download/../secret" becomes "/root/secret" and returns false.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalFile.path + File.separator
        return file.canonicalFile.path.startsWith(basePath)
    }
}
