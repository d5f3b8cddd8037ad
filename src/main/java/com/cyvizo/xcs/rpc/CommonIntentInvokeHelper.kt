/*
 * Turns intent-style RPC requests into file actions. The params carry an action name and a JSON
 * string holding base64 file content. downloadFromJson decodes that content into the app's
 * download folder and then hands the saved file to a completion lambda. "downloadToSysShare"
 * shares the file; "downloadToOpen" starts MainActivity with a "path" extra. No RPC response is
 * sent, and failures are swallowed.
 */
package com.cyvizo.xcs.rpc

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xcs.util.convertPdfToPng
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import org.json.JSONObject

class CommonIntentInvokeHelper(
    val act: AppCompatActivity,
    rpcSend: IRpcSend,
    extMethod: ((rpcRequest: RpcRequest) -> Unit)?
) {

    fun handlerIntent(rpcRequest: RpcRequest) {
        // Parsing happens outside runCatching, so malformed params propagate to the caller. Errors
        // reading the two elements or running an action are swallowed silently.
        var intentJson =
            InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
        runCatching {
            val intentType: String = intentJson[0].asString
            val intentData: String = intentJson[1].asString
            when (intentType) {
                "downloadToSysShare" -> {
                    downloadFromJson(intentData) {
                        val filePath = it.absolutePath
                        IntentUtil.shareFile(act, filePath)
                    }
                }

                "downloadToOpen" -> {
                    downloadFromJson(intentData) {
                        val intent = Intent(act, MainActivity::class.java)

                        // A PDF is converted to images in its own folder and the first image is
                        // passed on. If no image is produced, a null path extra reaches
                        // MainActivity.
                        val s = if (FileTypeUtil.getFileType(it.absolutePath) == "pdf") {
                            // The saved file always lies under the download folder, so parentFile
                            // is non-null.
                            val outputDir = it.parentFile!!
                            val images =
                                convertPdfToPng(it, outputDir)
                            if (images.isNotEmpty()) {
                                images.first()
                            } else {
                                null
                            }
                        } else {
                            it.absolutePath
                        }


                        intent.putExtra("path", s)
                        act.startActivity(intent)
                    }
                }
            }
        }


    }


    /**
     *
     * @param json JsonObject with
     *        data: base64 content, optionally prefixed with a "data:image...," header,
     *        fileName:"example.pdf"
     */
    private fun downloadFromJson(json: String, finishDownload: ((file: File) -> Unit)? = null) {
        // Malformed JSON throws here, outside the try below, and ends in the caller's runCatching.
        val jsonObj = JSONObject(json)
        // 检查是否包含 base64 数据
        if (jsonObj.has("data")) {
            var base64Data = jsonObj.getString("data")
            var fileName: String = jsonObj.let {
                if (it.has("fileName")) {
                    it.getString("fileName")
                } else {
                    ""
                }
            }

            // 移除 data URI 前缀（如果存在）
            if (base64Data.startsWith("data:image")) {
                // Drops everything up to the first comma, e.g. "data:image/png;base64,AAAA"
                // becomes "AAAA". Other data URI prefixes are left in place and then fail to
                // decode.
                base64Data = base64Data.substring(base64Data.indexOf(",") + 1)
            }

            try {
                // 解码 base64 数据
                val decodedBytes = Base64.getDecoder().decode(base64Data)

                // 创建文件路径
                val downloadDir = File(FileUtil.getAppRootPth(act), "download").also {
                    FileUtil.createDirs(it.absolutePath)
                }
                val filePath = downloadDir.absolutePath + File.separator + fileName

                val aimFile = File(filePath)
                // Canonical paths resolve ".." and links, so a fileName such as "../x.pdf" fails
                // this check. A name that resolves to the folder itself fails as well. The thrown
                // IllegalArgumentException is caught below, so nothing is written and the callback
                // does not run.
                require(
                    aimFile.canonicalFile.toPath().startsWith(downloadDir.canonicalFile.toPath()) &&
                        aimFile.canonicalFile != downloadDir.canonicalFile
                ) { "fileName must stay inside the download folder" }
                // 如果文件已存在则删除
                if (aimFile.exists()) {
                    // A file of the same name is replaced rather than appended to.
                    aimFile.delete()
                }

                // 将数据写入文件
                FileOutputStream(filePath).use { fos ->
                    fos.write(decodedBytes)
                }
                // Runs only after the bytes are written and the stream is closed. An exception
                // thrown inside the callback is also caught below.
                finishDownload?.invoke(aimFile)
            } catch (e: Exception) {
                // Failures are only printed, so the caller gets no signal.
                e.printStackTrace()
            }
        }
    }


}
