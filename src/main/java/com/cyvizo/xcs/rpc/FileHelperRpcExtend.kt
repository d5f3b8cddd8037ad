/*
 * Exposes file, project-library, cloud-transfer and image operations to a web-side caller through
 * one RPC service. getRpc wraps a handler lambda in a FileHelperRpc; the lambda switches on
 * request.method, reads its arguments from request.params as a JSON array and runs path strings
 * through FilePathHelper. It then does the work and answers with rpcInstructionSend.sendResponse
 * or sendError, or reports progress with sendCallback. Saved projects are stored by numeric id as
 * <id>.xcs with image/<id>.png beside them: ProjectInfo rows for the project folder,
 * MultiProjectInfo rows for temp_project, and one TmpInfo row for the autosave file
 * tmpproject/Untitled. Transfers start asynchronously, so several branches reply true at once and
 * leave the outcome to callback objects that receive this instance; gcodeStr, cameraUri and
 * picRequest carry state from a request to later calls.
 */
package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.cloud.CloudDownload
import com.cyvizo.xcs.cloud.CloudUpload
import com.cyvizo.xcs.cloud.MultiCloudDownload
import com.cyvizo.xcs.data.Project
import com.cyvizo.xcs.data.TempProject
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.repository.MultiProjectInfoExtra
import com.cyvizo.xcs.database.repository.MultiProjectRepository
import com.cyvizo.xcs.database.repository.ProjectRepository
import com.cyvizo.xcs.database.repository.TmpRepository
import com.cyvizo.xcs.fragment.ImagePickerBottomSheetFragment
import com.cyvizo.xcs.upload.OkHttpUpload
import com.cyvizo.xcs.util.Base64Util
import com.cyvizo.xcs.util.CameraUtil
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.FileUriUtil
import com.cyvizo.xcs.util.GCodeWriteStream
import com.cyvizo.xcs.util.GsonGetHelper
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.mbservice.utils.MD5Checksum
import com.cyvizo.xcs.util.PhotoUtil
import com.cyvizo.xcs.util.UnzipUtil
import com.cyvizo.xcs.util.getFileNameWithoutExtension
import com.cyvizo.xcs.util.getPowerInfo
import com.cyvizo.xcs.util.getRealBase64
import com.cyvizo.xcs.util.removeLocalPath
import com.cyvizo.xcs.util.safeGetParam
import com.cyvizo.xcs.util.savePowerInfo
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcInstructionSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.rpc.FileHelperRpc
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.Date
import java.util.UUID
import java.util.zip.ZipOutputStream

/**
 * 文件操作相关的 RPC 扩展类。 提供了与文件管理相关的功能，包括文件的读写、复制、移动、删除、压缩、解压缩等操作， 以及与相机和相册交互的功能，还有与文件云上传和下载相关的操作。
 *
 * @property activity FragmentActivity 实例，用于与 UI 交互。
 */
class FileHelperRpcExtend(val activity: FragmentActivity, val rpcInstructionSend: RpcInstructionSend) {

    /** 临时项目文件存储路径。 */
    val tmpProjectPath = FileUtil.getAppRootPth(activity) + "/tmpproject"

    /** 临时项目文件名。 */
    val tmpProjectFileName = "Untitled"

    /** 我的项目文件存储路径。 */
    val myProjectPath = FileUtil.getAppRootPth(activity) + "/project"

    /** 日志标签。 */
    val TAG = "FileHelperRpcExtend"

    /** 我的项目上传文件存储路径。 */
    val myProjectUploadPath = FileUtil.getAppRootPth(activity) + "/project/upload"

    /** 项目数据仓库。 */
    val projectRepository = ProjectRepository(AppDatabase.getDatabase(activity.applicationContext).projectDao())

    /** 临时项目数据仓库。 */
    val tmpRepository = TmpRepository(AppDatabase.getDatabase(activity.applicationContext).tmpDao())

    /** 多画布项目数据仓库。 */
    val multiProjectRepository = MultiProjectRepository(AppDatabase.getDatabase(activity.applicationContext).multiProjectDao())

    /** 本地文件存储起始路径。 */
    val localFileStart = FileUtil.getAppRootPth(activity) + "/project"

    /** 本地截图文件存储起始路径。 */
    val localShotImageStart = FileUtil.getAppRootPth(activity) + "/project/image"

    /** 临时本地文件存储起始路径。 */
    val localTempFileStart = FileUtil.getAppRootPth(activity) + "/temp_project"

    /** 临时本地截图文件存储起始路径。 */
    val localTempShotImageStart = FileUtil.getAppRootPth(activity) + "/temp_project/image"

    /** 多画布截图文件夹路径。 */
    val localMultiCanvasShotFileStart = FileUtil.getAppRootPth(activity) + "/multi_canvas_image"

    /** 本地缓存文件存储起始路径。 */
    val localCacheFileStart = FileUtil.getAppRootPth(activity) + "/cache_project"

    /** 项目截图文件后缀。 */
    val projectShotSuffix = ".png"

    /** G 代码字符串，初始为空。 */
    var gcodeStr = ""

    /** 相机拍摄的照片的 URI。 */
    var cameraUri: Uri? = null

    /** 图片选择的请求对象。 */
    var picRequest: RpcRequest? = null

    /**
     * Creates the six working folders before any handler writes into them, and mkdirs also creates
     * missing parents. The multi-canvas shot folder and project/upload are not created here;
     * writes there depend on renameTo or the mkdirs in copySystemFileProject. localFileStart and
     * myProjectPath name the same project folder. tmpproject (the single autosave slot) and
     * temp_project (multi-canvas temp saves) are two different folders.
     */
    init {
        // 创建所有必要的目录
        val localFileDir = File(localFileStart)
        if (!localFileDir.exists()) {
            localFileDir.mkdirs()
        }

        val localShotImageDir = File(localShotImageStart)
        if (!localShotImageDir.exists()) {
            localShotImageDir.mkdirs()
        }

        val localTempFileDir = File(localTempFileStart)
        if (!localTempFileDir.exists()) {
            localTempFileDir.mkdirs()
        }

        val localTempShotImageDir = File(localTempShotImageStart)
        if (!localTempShotImageDir.exists()) {
            localTempShotImageDir.mkdirs()
        }

        val tmpProjectDir = File(tmpProjectPath)
        if (!tmpProjectDir.exists()) {
            tmpProjectDir.mkdirs()
        }

        val localCacheFileDir = File(localCacheFileStart)
        if (!localCacheFileDir.exists()) {
            localCacheFileDir.mkdirs()
        }
    }

    /**
     * Builds a new FileHelperRpc on each call, with the lambda below as its handler. The handler@
     * label lets a branch leave early with return@handler right after it has sent an error or a
     * reply, so the code that follows does not answer the same request a second time. Parsing
     * problems, such as a missing array index or a non-numeric id, throw out of the lambda before
     * any reply is sent.
     */
    fun getRpc(): IRpc {
        val rpc =
            FileHelperRpc(
                rpcInstructionSend,
                handler@{ request: RpcRequest ->
                    when (request.method) {
                        "unzipFile" -> {
                            // 获取参数数组
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            // Argument 0 is the archive path; argument 1 is the output folder and
                            // may be JSON null or an empty string.
                            val zipPath = parameterArray[0].asString

                            // 调用方法获取本地路径
                            val localZipPath = FilePathHelper.requestPathToLocalPath(zipPath)

                            // 创建文件实例
                            val zipFile = File(localZipPath)

                            // 检查second参数是否存在并处理
                            var unzipPath = parameterArray[1].toString()

                            // toString on a JsonElement yields JSON text, so a JSON null reads as
                            // null and an empty string reads as two quote characters; any of these
                            // means no target was given. Example: archive /files/project/a.zip
                            // with an empty second argument unpacks into /files/project/<current
                            // millis>, a new sibling folder of the archive.
                            val isUnZipPathEmpty = unzipPath == "null" || unzipPath == "\"\"" || TextUtils.isEmpty(unzipPath)
                            if (isUnZipPathEmpty) {
                                unzipPath = zipFile.parent + File.separator + System.currentTimeMillis()
                            } else {
                                // A real target is read again with asString, so the quotes kept by
                                // toString are dropped.
                                unzipPath = parameterArray[1].asString
                            }

                            // 调用方法获取本地路径
                            unzipPath = FilePathHelper.requestPathToLocalPath(unzipPath)

                            // UnzipUtil receives the archive's folder and name separately, plus
                            // the target; its boolean decides between error -1001 and a reply
                            // carrying the local unzip path (not a web path).
                            val isUnzipSuccess = UnzipUtil.unpackZip(
                                zipFile.parent,
                                zipFile.name,
                                unzipPath,
                            )

                            // 删除当前文件
                            zipFile.delete()

                            // The archive is deleted before this check whether or not unpacking
                            // succeeded, so a failed request cannot be retried with the same path.
                            if (!isUnzipSuccess) {
                                rpcInstructionSend.sendError(request, -1001, "ext fail")
                            } else {
                                rpcInstructionSend.sendResponse(request, unzipPath)
                            }
                        }

                        "openCloudXcs" -> {
                            // Downloads the cloud project into cache_project under a
                            // millisecond-timestamp name, so each open gets its own file. The
                            // request is answered true as soon as the download starts; progress
                            // and the final outcome are left to GetRpcProgressCallback, which is
                            // given this instance and the request.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val fileDownloadUrl = parameterArray[0].asString
                            val fileId = System.currentTimeMillis()
                            val destXcsFile = File(localCacheFileStart + File.separator + fileId + ".xcs")
                            CloudDownload.downloadProjectFile(
                                destXcsFile,
                                fileDownloadUrl,
                                GetRpcProgressCallback(this@FileHelperRpcExtend, request, ""),
                            )

                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "downloadXcs" -> {
                            // Arguments are the screenshot URL, the project URL, the display name
                            // (empty becomes untitled) and an optional fourth ext id that stays
                            // empty when the array has only three entries.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val shotImageUrl = parameterArray[0].asString
                            val xcsFileUrl = parameterArray[1].asString
                            var fileName = parameterArray[2].asString
                            if (fileName.isEmpty()) {
                                fileName = "untitled"
                            }
                            var extId = ""
                            if (parameterArray.size() > 3) {
                                extId = parameterArray[3].asString
                            }

                            // One timestamp id names both files. A download with id 123456 lands
                            // as project/123456.xcs and project/image/123456.png, the same layout
                            // that saveXCS writes and projectInfo2Project reads.
                            val fileId = System.currentTimeMillis()
                            val shotImageFile = File(localShotImageStart + File.separator + fileId + projectShotSuffix)
                            val xcsFile = File(localFileStart + File.separator + fileId + ".xcs")

                            // With a screenshot URL the image is fetched first, and
                            // GetRpcImageDownloadCallback is handed a lambda that starts the
                            // project download with a GetRpcSaveCallback, so the two transfers run
                            // one after the other. Without a screenshot URL only the project file
                            // is fetched. In both cases the caller gets true immediately and the
                            // later outcome is left to the callback objects.
                            if (shotImageUrl.isNotEmpty()) {
                                CloudDownload.downloadProjectFile(
                                    shotImageFile,
                                    shotImageUrl,
                                    GetRpcImageDownloadCallback(
                                        this@FileHelperRpcExtend,
                                        shotImageFile,
                                        xcsFile,
                                        xcsFileUrl,
                                        fileId,
                                        fileName,
                                        extId,
                                        request,
                                    ) { file, url, id, name, ext, helper, req ->
                                        CloudDownload.downloadProjectFile(file, url, GetRpcSaveCallback(id, name, ext, helper, req))
                                    },
                                )
                            } else {
                                CloudDownload.downloadProjectFile(
                                    xcsFile,
                                    xcsFileUrl,
                                    GetRpcSaveCallback(
                                        fileId,
                                        fileName,
                                        extId,
                                        this@FileHelperRpcExtend,
                                        request,
                                    ),
                                )
                            }

                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "deleteDictory" -> {
                            // Argument 1 is appended directly to the app root with no separator
                            // added, so it must begin with one: /cache_project/x resolves to
                            // <root>/cache_project/x. A missing path and a plain file both answer
                            // error -1 with a message. Only an existing folder is removed, and
                            // that case is answered true.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val projectId = parameterArray[0].asString
                            val relativeFolderPath = parameterArray[1].asString
                            val folderPath = FileUtil.getAppRootPth(activity) + relativeFolderPath
                            val projectFolder = File(folderPath)
                            if (projectFolder.exists()) {
                                // 如果文件夹存在
                                if (projectFolder.isDirectory) {
                                    // 如果是一个文件夹
                                    projectFolder.deleteAll()
                                    rpcInstructionSend.sendResponse(request, true)
                                } else {
                                    // 不是一个文件夹
                                    Log.d("TAG", "deleteDictory 不是一个文件夹")
                                    rpcInstructionSend.sendError(request, -1, "deleteDictory 不是一个文件夹")
                                }
                            } else {
                                // 文件夹不存在
                                Log.d("TAG", "deleteDictory 文件夹不存在")
                                rpcInstructionSend.sendError(request, -1, "deleteDictory 文件夹不存在")
                            }
                        }

                        "cancelUploadXcs" -> {
                            // Marks the cancel state on the shared CloudUpload instance and then
                            // cancels. The same two calls, in this order, back cancelUploadPhoto
                            // and cancelUploadXcsFromSystem.
                            CloudUpload.instance.performCancelState(true)
                            CloudUpload.instance.cancelUpload()
                            rpcInstructionSend.sendResponse(request, true)
                            return@handler
                        }

                        "uploadXcsFromSystem" -> {
                            // All five arguments go through safeGetParam with empty-string
                            // fallbacks, so a short array yields empty values rather than an index
                            // error. removeLocalPath is applied to the project path before it is
                            // opened as a File.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val baseUrl = parameterArray.safeGetParam(0)?.asString ?: ""
                            val apiUrl = parameterArray.safeGetParam(1)?.asString ?: ""
                            var projectPath = parameterArray.safeGetParam(2)?.asString ?: ""
                            projectPath = projectPath.removeLocalPath()
                            val token = parameterArray.safeGetParam(3)?.asString ?: ""
                            val uid = parameterArray.safeGetParam(4)?.asString ?: ""
                            // A random UUID, not the local file name, becomes the remote object
                            // name, so uploading the same file twice uses two different remote
                            // paths.
                            val destProjectId = UUID.randomUUID().toString()

                            val localProjectFile = File(projectPath)
                            // 检查源文件是否存在
                            if (!localProjectFile.exists()) {
                                // Both pre-checks answer with code 0 and stop. The path must
                                // exist, and its name must end with .xcs; the match is
                                // case-sensitive, so A.XCS is refused.
                                rpcInstructionSend.sendError(request, 0, "xcs文件不存在")
                                return@handler
                            }

                            // 检查文件扩展名是否为"xcs"
                            val fileName = localProjectFile.name
                            if (!fileName.endsWith(".xcs")) {
                                rpcInstructionSend.sendError(request, 0, "请选择xcs文件")
                                return@handler
                            }
                            var curProjectImage = ""

                            // The .xcs file is parsed as JSON into a Map, and a top-level cover
                            // entry is turned into plain Base64 with getRealBase64 for use as the
                            // screenshot. Unreadable or non-JSON content is swallowed and leaves
                            // curProjectImage empty, which only means the upload goes ahead
                            // without a screenshot.
                            try {
                                var jsonContent = localProjectFile.readText()
                                var jsonObject = GsonGetHelper.gson.fromJson(jsonContent, Map::class.java)

                                if (jsonObject.containsKey("cover")) {
                                    val cover = jsonObject["cover"].toString()
                                    curProjectImage = cover.getRealBase64()
                                } else {
                                    curProjectImage = ""
                                }
                            } catch (e: Throwable) {
                                // 封面解析失败时不上传截图
                            }

                            val projectName = localProjectFile.getFileNameWithoutExtension()
                            // Both remote keys share the folder XcsApp/<uid>/ and the UUID and
                            // differ only in suffix, for example XcsApp/42/<uuid>.xcs and
                            // XcsApp/42/<uuid>.png.
                            val toPathXcs = "XcsApp" + File.separator + uid + File.separator + destProjectId + ".xcs"

                            // With a cover, uploadShortFile writes the image to a temp png and
                            // uploads it first; without one, uploadProjectFile is called with no
                            // screenshot URL. uploadShortFile itself sends no reply, while
                            // uploadProjectFile replies as soon as its upload starts.
                            if (!TextUtils.isEmpty(curProjectImage)) {
                                val toShortFilePath = "XcsApp" + File.separator + uid + File.separator + destProjectId +
                                    projectShotSuffix

                                uploadShortFile(
                                    toShortFilePath,
                                    projectName,
                                    localProjectFile,
                                    toPathXcs,
                                    curProjectImage,
                                    baseUrl,
                                    token,
                                    apiUrl,
                                    "",
                                    request,
                                )
                            } else {
                                uploadProjectFile(
                                    null,
                                    projectName,
                                    baseUrl,
                                    localProjectFile,
                                    toPathXcs,
                                    token,
                                    apiUrl,
                                    "",
                                    request,
                                )
                            }
                        }

                        "createZipFile" -> {
                            // Both paths are converted before they are logged. The reply is true
                            // once FileHelper.createZipFile returns without throwing.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var inputFolderPath = parameterArray[0].asString
                            var outputZipFilePath = parameterArray[1].asString
                            outputZipFilePath = FilePathHelper.requestPathToLocalPath(outputZipFilePath)
                            inputFolderPath = FilePathHelper.requestPathToLocalPath(inputFolderPath)
                            Log.d("createZipFile", "sourceFilePath: " + inputFolderPath)
                            Log.d("createZipFile", "targetZipPath: " + outputZipFilePath)
                            FileHelper.createZipFile(inputFolderPath, outputZipFilePath)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "createTarFile" -> {
                            // Only the first entry of the source list is read, and its parent
                            // folder is what gets archived: a source a/b/x archives the whole
                            // folder a/b. Any later entries in the array do not affect the
                            // archive.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var srcFPathsArr = parameterArray[0].asJsonArray
                            var targetTarPath = parameterArray[1].asString
                            targetTarPath = FilePathHelper.requestPathToLocalPath(targetTarPath)
                            var destFolderPath = srcFPathsArr[0].asString
                            destFolderPath = FilePathHelper.requestPathToLocalPath(destFolderPath)
                            val destFolder = File(destFolderPath).getParentFile()
                            val destPath = destFolder.getAbsolutePath()
                            FileHelper.createTarFile(destPath, targetTarPath)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "copyFileToTemporaryPath" -> {
                            // Both conversions are applied in this order,
                            // requestHttpPathToLocalPath and then requestPathToLocalPath, the same
                            // pairing the save branches use.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileOriginPath = parameterArray[0].asString

                            fileOriginPath = FilePathHelper.requestHttpPathToLocalPath(fileOriginPath)
                            fileOriginPath = FilePathHelper.requestPathToLocalPath(fileOriginPath)
                            val fileSuffix = FileUtil.getFileType(fileOriginPath)
                            // The copy keeps its base name and suffix inside tmpproject, so
                            // …/photos/logo.svg becomes tmpproject/logo.svg. The reply is the web
                            // form of that path.
                            val destTmpFilePath =
                                tmpProjectPath + "/" + FileUtil.getFileName(File(fileOriginPath).name) + "." + fileSuffix

                            FileHelper.copyFile(fileOriginPath, destTmpFilePath)

                            rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(destTmpFilePath))
                        }

                        "downloadFile" -> {
                            // Argument 2 is the caller's download id. It is passed to
                            // MultiCloudDownload with the transfer, and cancelDownloadFile sends
                            // the same kind of id to cancelDownload.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val fileDownloadUrl = parameterArray[0].asString
                            var destFilePath = parameterArray[1].asString
                            val originDownId = parameterArray[2].asString
                            destFilePath = FilePathHelper.requestPathToLocalPath(destFilePath)
                            val destFile = File(destFilePath)
                            val destFile2 = File(destFilePath)

                            // The parent folders are created before the download starts so that
                            // the file can be opened there; destFile2 points at the same path as
                            // destFile.
                            if (!destFile2.parentFile.exists()) {
                                destFile2.parentFile.mkdirs()
                            }

                            MultiCloudDownload.downloadProjectFile(
                                originDownId,
                                destFile,
                                fileDownloadUrl,
                                GetRpcMultiCallback(this@FileHelperRpcExtend, request, destFilePath),
                            )

                            // true means the download has started, not finished. Completion is
                            // left to GetRpcMultiCallback, which receives the local destination
                            // path.
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "cancelDownloadFile" -> {
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val downloadId = parameterArray[0].asString
                            MultiCloudDownload.cancelDownload(downloadId)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "appendFileSync" -> {
                            // With the append flag set, the existing file text is read and placed
                            // after the incoming text, so the new content ends up first: existing
                            // abc plus incoming xyz becomes xyzabc. FileUtil.writeFileO receives
                            // the inverse of the flag as its third argument.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileTmpPath = parameterArray[0].asString
                            var fileContent = parameterArray[1].asString
                            val isAppendFile = parameterArray[2].asBoolean
                            fileTmpPath = FilePathHelper.requestPathToLocalPath(fileTmpPath)
                            if (isAppendFile) {
                                val defaultContent = FileUtil.readFileR(fileTmpPath)
                                fileContent = fileContent + defaultContent
                            }

                            // 与isAppendFile相反
                            val ifOnlyWrite = !isAppendFile

                            FileUtil.writeFileO(fileContent, fileTmpPath, ifOnlyWrite)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "removeSync" -> {
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileTmpPath = parameterArray[0].asString

                            // Files and folders both go to deleteRecursive. The reply is the
                            // number 1 whether or not anything existed.
                            fileTmpPath = FilePathHelper.requestPathToLocalPath(fileTmpPath)

                            deleteRecursive(File(fileTmpPath))
                            rpcInstructionSend.sendResponse(request, 1)
                        }

                        "statFile" -> {
                            // Replies with a Node-style stat map: size, birth and modification
                            // times from FileHelper, and isDirectory and isFile from java.io.File.
                            // For a missing path both booleans are false.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val fileDownloadPath = parameterArray[0].asString
                            val localFileStatPath = FilePathHelper.requestPathToLocalPath(fileDownloadPath)

                            rpcInstructionSend.sendResponse(
                                request,
                                mapOf(
                                    "size" to FileHelper.fileLength(localFileStatPath),
                                    "birthtimeMs" to FileHelper.fileCreateTime(localFileStatPath),
                                    "mtimeMs" to FileHelper.fileLastModifier(localFileStatPath),
                                    "isDirectory" to File(localFileStatPath).isDirectory(),
                                    "isFile" to File(localFileStatPath).isFile(),
                                ),
                            )
                        }

                        "emptyDirSync" -> {
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileEmptyPath = parameterArray[0].asString
                            fileEmptyPath = FilePathHelper.requestPathToLocalPath(fileEmptyPath)
                            FileUtil.emptyDir(fileEmptyPath)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "saveImage" -> {
                            // Only the exact prefix data:image/png;base64, is stripped. A JPEG
                            // data URL keeps its header and is passed to Base64Util.base64ToFile
                            // as it is.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileSavePath = parameterArray[0].asString
                            fileSavePath = FilePathHelper.requestPathToLocalPath(fileSavePath)

                            val base64ImageStr = parameterArray[1].asString
                            val base64Image = base64ImageStr.removePrefix("data:image/png;base64,")

                            val saveImageFile = File(fileSavePath)
                            Base64Util.base64ToFile(base64Image, saveImageFile)
                            rpcInstructionSend.sendResponse(request, true)
                        }
                        "getMultiCanvasShotImgPath" -> {
                            // Only builds multi_canvas_image/<multiId>/<canvasId>.jpg and returns
                            // its web form; the file may not exist yet. saveMultiCanvasShotImg
                            // writes to this same path and deleteMultiCanvasShotImg removes it.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val multiId = parameterArray[0].asString
                            val multiCanvasId = parameterArray[1].asString

                            val localShotFilePath =
                                localMultiCanvasShotFileStart + "/" + multiId + "/" + multiCanvasId + ".jpg"

                            rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(localShotFilePath))
                        }

                        "deleteMultiCanvasShotImg" -> {
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val multiId = parameterArray[0].asString
                            val multiCanvasId = parameterArray[1].asString

                            val localShotFilePath =
                                localMultiCanvasShotFileStart + "/" + multiId + "/" + multiCanvasId + ".jpg"

                            File(localShotFilePath).delete()

                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "getAllTempXcsFile" -> {
                            // Lists every multi-canvas temp save as a TempProject through
                            // getAllTempProject.
                            rpcInstructionSend.sendResponse(request, getAllTempProject())
                        }

                        "getTmpProjectPath" -> {
                            // The autosave slot is a fixed file named Untitled, with no suffix,
                            // inside tmpproject. autoSave2Tmp, getTmpProjectInfo and deleteTmp
                            // build the same path.
                            val filePath = tmpProjectPath + "/" + tmpProjectFileName
                            rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(filePath))
                        }

                        "getTmpProjectInfo" -> {
                            // The map is filled only when a TmpInfo row exists and the Untitled
                            // file is still on disk; otherwise the reply is an empty map. Only the
                            // first row is read, which matches autoSave2Tmp keeping a single row.
                            val tmpInfos = tmpRepository.getAll()
                            val resultMap = HashMap<String, Any?>()
                            val filePath = tmpProjectPath + "/" + tmpProjectFileName
                            if (!tmpInfos.isNullOrEmpty() && File(filePath).exists()) {
                                val tmpInfo = tmpInfos.first()
                                resultMap["fileId"] = tmpInfo.fileId
                                resultMap["fileName"] = tmpInfo.fileName
                                resultMap["filePath"] = "" + FilePathHelper.localPathToWebPath(filePath)
                            }
                            rpcInstructionSend.sendResponse(request, resultMap)
                        }

                        "saveTempXCS" -> {
                            // The arguments are name, temp file path, project id, screenshot path,
                            // ext id, ext instance id and multi-canvas id, plus an optional
                            // power-info string at index 7. Only index 7 goes through
                            // safeGetParam; indexes 0 to 6 are read directly from the array.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileName = parameterArray[0].asString
                            val fileOriginPath = parameterArray[1].asString
                            var fileId = parameterArray[2]?.asString ?: ""
                            val shotFilePath = parameterArray[3]?.asString ?: ""
                            val extId = parameterArray[4]?.asString ?: ""
                            val extInstanceId = parameterArray[5]?.asString ?: ""
                            var originMultiId = parameterArray[6]?.asString ?: ""

                            val powerExtraInfo = parameterArray.safeGetParam(7)?.asString ?: ""

                            // Both file paths pass through the http conversion and then the
                            // request conversion, as in saveXCS.
                            val preProcessFilePath = FilePathHelper.requestHttpPathToLocalPath(fileOriginPath)
                            val saveTmpFilePath = FilePathHelper.requestPathToLocalPath(preProcessFilePath)
                            val preSaveShotFilePath = FilePathHelper.requestHttpPathToLocalPath(shotFilePath)
                            val saveShotFilePath = FilePathHelper.requestPathToLocalPath(preSaveShotFilePath)

                            if (fileName.isEmpty()) {
                                fileName = "untitled"
                            }
                            // fileId must parse as a Long. Below, a value above zero is treated as
                            // the id of a saved project whose multi-canvas folder can be copied.
                            val fileIdLong = fileId.toLong()
                            // 多画布文件id为空或-1时生成新id
                            val originMultiIdLong =
                                if (originMultiId.isNotEmpty() and (originMultiId != "-1")) {
                                    originMultiId.toLong()
                                } else {
                                    System.currentTimeMillis()
                                }

                            // An empty id or -1 means a new multi-canvas save, which takes the
                            // current millisecond time as its id. For example, originMultiId -1 at
                            // time T yields id T and the file temp_project/T.xcs, while 5 reuses
                            // row 5 and replaces temp_project/5.xcs.
                            val tmpDestXcsFile: MultiProjectInfo?

                            if (originMultiId.isNotEmpty() and (originMultiId != "-1")) {
                                // The existing row is fetched and updated in memory: name, both
                                // ext ids, project id, update time, and power info merged by
                                // savePowerInfo.
                                tmpDestXcsFile = multiProjectRepository.getById(originMultiIdLong.toString())
                                tmpDestXcsFile?.fileName = fileName
                                tmpDestXcsFile?.extId = extId
                                tmpDestXcsFile?.extInstanceId = extInstanceId
                                tmpDestXcsFile?.fileId = fileIdLong
                                tmpDestXcsFile?.updateDate = Date()
                                tmpDestXcsFile?.extraInfo = tmpDestXcsFile.savePowerInfo(powerExtraInfo)
                            } else {
                                // 没有id或者-1自动生成新id
                                tmpDestXcsFile =
                                    MultiProjectInfo(
                                        originMultiIdLong,
                                        fileIdLong,
                                        fileName,
                                        extId,
                                        extInstanceId,
                                        Date(),
                                        Date(),
                                        GsonGetHelper.gson.toJson(MultiProjectInfoExtra(powerExtraInfo)),
                                    )

                                // 创建新文件时复制原项目的多画布截图文件夹
                                if (fileIdLong > 0) {
                                    // A new temp save that starts from saved project N gets a copy
                                    // of project/N, the folder saveXCS fills with multi-canvas
                                    // shots, placed under multi_canvas_image/<new id>. This is the
                                    // reverse of the copy that saveXCS makes.
                                    val origMultiFilePath = myProjectPath + "/" + fileIdLong
                                    val destMultiFilePath = localMultiCanvasShotFileStart + "/" + originMultiIdLong
                                    val origMultiFile = File(origMultiFilePath)
                                    if (origMultiFile.exists()) {
                                        FileHelper.copyDir(origMultiFilePath, destMultiFilePath)
                                    }
                                }
                            }

                            // The temp save is always named by the multi-canvas id, never by the
                            // project id or the display name.
                            val tmpXcsFile = File(saveTmpFilePath)
                            // 正式的创建命名采用多画布id
                            val realSaveFilePath = localTempFileStart + File.separator + originMultiIdLong + ".xcs"
                            val destXcsFile = File(realSaveFilePath)

                            // renameTo returns nothing, so whether the destination exists is the
                            // only success test for the move. An absent file ends the request with
                            // code 0 before any database write.
                            renameTo(tmpXcsFile, destXcsFile)

                            if (!destXcsFile.exists()) {
                                rpcInstructionSend.sendError(request, 0, "保存文件失败")
                                return@handler
                            }
                            // The screenshot is moved to temp_project/image/<multi id>.png, the
                            // path tempProjectInfo2Project later looks for.
                            if (saveShotFilePath.isNotEmpty()) {
                                saveTempShotImage(saveShotFilePath, originMultiIdLong.toString())
                            }

                            // The row is written last, and the reply is its TempProject view. Any
                            // exception from the database answers code 0 while the moved files
                            // stay in place.
                            try {
                                multiProjectRepository.insert(tmpDestXcsFile)

                                rpcInstructionSend.sendResponse(request, tempProjectInfo2Project(tmpDestXcsFile!!))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                rpcInstructionSend.sendError(request, 0, "保存数据库失败")
                            }
                        }

                        "saveXCS" -> {
                            // The arguments are name, temp file path, project id, screenshot path,
                            // an ext id that is read only when the array has more than four
                            // entries, and the multi-canvas id at index 5, which is always read.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileName = parameterArray[0].asString
                            var tmpProjectFile = parameterArray[1].asString
                            val queryProjectId = parameterArray[2].asString
                            var shotFilePath = parameterArray[3].asString
                            var extId = ""
                            if (parameterArray.size() > 4) {
                                extId = parameterArray[4].asString
                            }

                            val originMultiId = parameterArray[5].asString

                            val preProcessFilePath = FilePathHelper.requestHttpPathToLocalPath(tmpProjectFile)
                            tmpProjectFile = FilePathHelper.requestPathToLocalPath(preProcessFilePath)

                            val preSaveShotFilePath = FilePathHelper.requestHttpPathToLocalPath(shotFilePath)
                            shotFilePath = FilePathHelper.requestPathToLocalPath(preSaveShotFilePath)

                            if (fileName.isEmpty()) {
                                fileName = "untitled"
                            }
                            // An empty or negative id gets the current millisecond time instead.
                            // For example, -1 at time T saves project/T.xcs and
                            // project/image/T.png.
                            var queryProjectIdLong: Long =
                                if (queryProjectId.isNotEmpty()) {
                                    queryProjectId.toLong()
                                } else {
                                    System.currentTimeMillis()
                                }
                            if (queryProjectIdLong < 0) {
                                queryProjectIdLong = System.currentTimeMillis()
                            }

                            let {
                                // A non-empty id other than -1 updates the stored ProjectInfo in
                                // memory (update time, name, ext id). Otherwise a new row is built
                                // with both dates set to now.
                                val tmpDestXcsFile =
                                    if (queryProjectId.isNotEmpty() and (queryProjectId != "-1") == true) {
                                        val destProjectFile = projectRepository.getById(queryProjectIdLong.toString())
                                        destProjectFile?.updateDate = Date()
                                        destProjectFile?.fileName = fileName
                                        destProjectFile?.extId = extId
                                        destProjectFile
                                    } else {
                                        // 没有id或者-1自动生成新id
                                        ProjectInfo(
                                            queryProjectIdLong,
                                            fileName,
                                            Date(),
                                            Date(),
                                            0,
                                            extId,
                                        )
                                    }
                                // The temp file is moved onto project/<id>.xcs, replacing the
                                // earlier version of that project. The existence check that
                                // follows is the only success test for the move.
                                val tmpXcsFile = File(tmpProjectFile)
                                val destXcsFile =
                                    File(
                                        localFileStart + File.separator + queryProjectIdLong + ".xcs",
                                    )
                                renameTo(tmpXcsFile, destXcsFile)

                                if (!destXcsFile.exists()) {
                                    rpcInstructionSend.sendError(request, 0, "保存文件失败")
                                    return@handler
                                }
                                // saveShotImage moves the screenshot to project/image/<id>.png.
                                if (shotFilePath.isNotEmpty()) {
                                    saveShotImage(shotFilePath, queryProjectIdLong.toString())
                                }

                                // The multi-canvas shot folder of the editing session becomes
                                // project/<id>. Any old copy is removed first so that canvases
                                // deleted during the session do not survive, and then
                                // multi_canvas_image/<originMultiId> is copied in if it exists.
                                val origMultiFilePath = localMultiCanvasShotFileStart + "/" + originMultiId
                                val destMultiFilePath = myProjectPath + "/" + queryProjectIdLong
                                val destMultiFile = File(destMultiFilePath)
                                if (destMultiFile.exists()) {
                                    deleteRecursive(destMultiFile)
                                }

                                if (File(origMultiFilePath).exists()) {
                                    FileHelper.copyDir(origMultiFilePath, destMultiFilePath)
                                }

                                // The database write comes after every file is in place. If it
                                // throws, the files stay but the reply is error 0.
                                try {
                                    projectRepository.insert(tmpDestXcsFile)

                                    rpcInstructionSend.sendResponse(request, projectInfo2Project(tmpDestXcsFile!!))
                                } catch (e: Exception) {
                                    rpcInstructionSend.sendError(request, 0, "保存数据库失败")
                                }
                            }
                        }

                        "importXCS" -> {
                            // Imports an opened file as a new saved project. A fresh millisecond
                            // id is always used, an empty display name is replaced by
                            // FileUtil.getFileName of the file's name, and the file is moved (not
                            // copied) to project/<id>.xcs.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var fileName = parameterArray[0].asString
                            var tmpOpenXcsPath = parameterArray[1].asString
                            var extId = ""
                            if (parameterArray.size() > 2) {
                                extId = parameterArray[2].asString
                            }

                            val queryXcsFileId = System.currentTimeMillis()
                            tmpOpenXcsPath = FilePathHelper.requestPathToLocalPath(tmpOpenXcsPath)
                            // 临时文件
                            val tmpXcsFile = File(tmpOpenXcsPath)

                            if (TextUtils.isEmpty(fileName)) {
                                fileName = FileUtil.getFileName(tmpXcsFile.name)
                            }

                            // 重命名的文件
                            val destXcsFile =
                                File(
                                    localFileStart + File.separator + queryXcsFileId + ".xcs",
                                )

                            renameTo(tmpXcsFile, destXcsFile)
                            if (!destXcsFile.exists()) {
                                rpcInstructionSend.sendError(request, 0, "保存文件失败")
                                return@handler
                            }

                            // 重命名的信息
                            val toSaveProjectInfo =
                                ProjectInfo(queryXcsFileId, fileName, Date(), Date(), 0, extId)
                            // Unlike saveXCS, the reply is the raw ProjectInfo rather than the
                            // Project view built by projectInfo2Project.
                            projectRepository.insert(toSaveProjectInfo)
                            rpcInstructionSend.sendResponse(request, toSaveProjectInfo)
                        }

                        "shareXCS" -> {
                            // The id may arrive with the localhost prefix, so clearPrefixPath
                            // strips it before the lookup. An unknown id answers code 0.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var queryProjectId = parameterArray[0].asString

                            queryProjectId = clearPrefixPath(queryProjectId)

                            val destProjectInfo = projectRepository.getById(queryProjectId)
                            if (destProjectInfo == null) {
                                rpcInstructionSend.sendError(request, 0, "根据fileI查询项目失败")
                                return@handler
                            }

                            val destXcsFile =
                                File(localFileStart + "/" + destProjectInfo.fileId + ".xcs")

                            // The shared copy is named after the project's display name inside a
                            // sharetmp folder, so the receiving app sees that name instead of the
                            // numeric id. The folder is cleared with deleteAll before the copy is
                            // made.
                            val destShareXcsPath =
                                FileUtil.getAppRootPth(activity) + File.separator + "sharetmp/" + destProjectInfo.fileName + ".xcs"

                            val sharetmpDir = FileUtil.getAppRootPth(activity) + File.separator + "sharetmp/"
                            val sharetmpFile = File(sharetmpDir)
                            sharetmpFile.deleteAll()

                            var shareXcsFile = destShareXcsPath.newFile()

                            destXcsFile.copyTo(shareXcsFile)
                            IntentUtil.shareFile(activity, destShareXcsPath)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "shareFile" -> {
                            // The localhost prefix is stripped and the rest is handed to
                            // IntentUtil.shareFile unchanged, without the request-path conversion
                            // the other branches apply.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val shareFilePath = clearPrefixPath(parameterArray[0].asString)
                            IntentUtil.shareFile(activity, shareFilePath)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "renameXCS" -> {
                            // Only the database name changes; the file stays project/<id>.xcs
                            // because files are keyed by id. An empty id, an empty name or an
                            // unknown id answers false; otherwise the reply is whether
                            // updateProject returned a non-negative value.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val fileIdStr = parameterArray[0].asString
                            val newFileName = parameterArray[1].asString

                            if (fileIdStr.isNotEmpty() && newFileName.isNotEmpty()) {
                                val file = projectRepository.getById(fileIdStr)
                                if (file != null) {
                                    file.fileName = newFileName
                                    val updateId = projectRepository.updateProject(file)
                                    rpcInstructionSend.sendResponse(request, updateId >= 0)
                                } else {
                                    rpcInstructionSend.sendResponse(request, false)
                                }
                            } else {
                                rpcInstructionSend.sendResponse(request, false)
                            }
                        }

                        "copyXCS" -> {
                            // Duplicates a saved project under a new millisecond id. copyXcsFile
                            // deletes a partial copy on I/O error, so the existence test decides
                            // success, and the screenshot copy is optional. Example: copying 100
                            // at time T yields project/T.xcs, image/T.png if 100 had a screenshot,
                            // and a new row with the same name and ext id and both dates set to
                            // now.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val fileIdStr = parameterArray[0].asString
                            if (fileIdStr.isNotEmpty()) {
                                val file = projectRepository.getById(fileIdStr)
                                if (file == null) {
                                    rpcInstructionSend.sendResponse(request, false)
                                    return@handler
                                }

                                val fileId = System.currentTimeMillis()
                                var sorFilePath = localFileStart + File.separator + fileIdStr + ".xcs"
                                copyXcsFile(sorFilePath, fileId.toString())
                                if (!File(localFileStart + "/" + fileId + ".xcs").exists()) {
                                    rpcInstructionSend.sendResponse(request, false)
                                    return@handler
                                }

                                sorFilePath = localShotImageStart + File.separator + fileIdStr + projectShotSuffix
                                copyXcsShotFile(sorFilePath, fileId.toString())
                                val insertId =
                                    projectRepository.insert(ProjectInfo(fileId, file.fileName, Date(), Date(), 0, file.extId))
                                rpcInstructionSend.sendResponse(request, insertId != null && insertId >= 0)
                            } else {
                                rpcInstructionSend.sendResponse(request, false)
                            }
                        }

                        "deleteXCS" -> {
                            // The row is deleted through a ProjectInfo in which only the id
                            // carries real data. Files are removed only when the delete returns a
                            // non-negative value: the .xcs, its png and the folder
                            // multi_canvas_image/<id>.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val fileIdStr = parameterArray[0].asString
                            if (fileIdStr.isNotEmpty()) {
                                val localXcsFilePath = localFileStart + File.separator + fileIdStr + ".xcs"
                                val localXcsShotFilePath = localShotImageStart + File.separator + fileIdStr + projectShotSuffix
                                val id = projectRepository.delete(ProjectInfo(fileIdStr.toLong(), "", Date(), Date(), 0, null))
                                if (id >= 0) {
                                    FileUtil.deleteFile(localXcsFilePath)
                                    FileUtil.deleteFile(localXcsShotFilePath)
                                    deleteRecursive(File(localMultiCanvasShotFileStart + "/" + fileIdStr))
                                }

                                rpcInstructionSend.sendResponse(request, id >= 0)
                            } else {
                                rpcInstructionSend.sendResponse(request, false)
                            }
                        }

                        "deleteTempXCS" -> {
                            // The counterpart of deleteXCS for multi-canvas temp saves: the row is
                            // deleted by id, then temp_project/<id>.xcs and
                            // temp_project/image/<id>.png; the literal .png equals
                            // projectShotSuffix.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val tempFileIdStr = parameterArray[0].asString
                            if (tempFileIdStr.isNotEmpty()) {
                                val localXcsFilePath = localTempFileStart + File.separator + tempFileIdStr + ".xcs"
                                val localXcsShotFilePath = localTempShotImageStart + File.separator + tempFileIdStr + ".png"
                                val id = multiProjectRepository.deleteById(tempFileIdStr.toLong())
                                if (id >= 0) {
                                    FileUtil.deleteFile(localXcsFilePath)
                                    FileUtil.deleteFile(localXcsShotFilePath)
                                }
                                rpcInstructionSend.sendResponse(request, id >= 0)
                            } else {
                                rpcInstructionSend.sendResponse(request, false)
                            }
                        }

                        "getXcsFileInfo" -> {
                            // An unknown id replies null rather than sending an error.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val fileId = parameterArray[0].asString
                            val file = projectRepository.getById(fileId)
                            if (file != null) {
                                rpcInstructionSend.sendResponse(request, projectInfo2Project(file))
                                return@handler
                            }
                            rpcInstructionSend.sendResponse(request, null)
                        }

                        "updateTempXcsInfo" -> {
                            // Changes metadata only; the files and updateDate are left as they
                            // are. fileId must parse as a Long. The reply is the value update
                            // returns, or 0 when no row has tmpId.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val tmpId = parameterArray[0].asString
                            val fileId = parameterArray[1].asString
                            val fileName = parameterArray[2].asString
                            val extId = parameterArray[3].asString
                            val extInstanceId = parameterArray[4].asString
                            val powerExtraInfo = parameterArray.safeGetParam(5)?.asString ?: ""
                            val file = multiProjectRepository.getById(tmpId)
                            if (file != null) {
                                file.fileId = fileId.toLong()
                                file.fileName = fileName
                                file.extId = extId
                                file.extInstanceId = extInstanceId
                                file.extraInfo = file.savePowerInfo(powerExtraInfo)
                                val updateId = multiProjectRepository.update(file)
                                rpcInstructionSend.sendResponse(request, updateId)
                            } else {
                                rpcInstructionSend.sendResponse(request, 0)
                            }
                        }

                        "getAllXcsFile" -> {
                            rpcInstructionSend.sendResponse(request, getAllProject())
                        }

                        "isTmpExists" -> {
                            // Checks the TmpInfo table only and not the Untitled file, whereas
                            // getTmpProjectInfo needs both.
                            val tmpInfos = tmpRepository.getAll()
                            val exists = tmpInfos != null && tmpInfos.isNotEmpty()
                            rpcInstructionSend.sendResponse(request, exists)
                        }

                        "deleteTmp" -> {
                            // Empties the TmpInfo table and deletes the Untitled file, then
                            // replies true whatever existed.
                            val filePath = tmpProjectPath + "/" + tmpProjectFileName
                            tmpRepository.deleteAll()
                            FileUtil.deleteFile(filePath)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "autoSave2Tmp" -> {
                            // Overwrites the single autosave slot. The given file is moved onto
                            // tmpproject/Untitled, then the first TmpInfo row is updated, or
                            // TmpInfo(0, id, name, 1) is inserted when the table is empty. An
                            // empty id becomes -1 and an empty name becomes untitled. The reply is
                            // the fixed name Untitled, not a path.
                            val fileOriPath = tmpProjectPath
                            val fileOriFileName = tmpProjectFileName

                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var tmpOpenXcsPath = parameterArray[0].asString
                            var fileId = parameterArray[1].asString
                            var fileName = parameterArray[2].asString

                            // Only the http conversion is applied to this path, not
                            // requestPathToLocalPath.
                            tmpOpenXcsPath = FilePathHelper.requestHttpPathToLocalPath(tmpOpenXcsPath)
                            if (fileId.isEmpty()) {
                                fileId = "-1"
                            }
                            if (fileName.isEmpty()) {
                                fileName = "untitled"
                            }

                            val destProjectFileStr = fileOriPath + File.separator + fileOriFileName
                            val destProjectFile = File(destProjectFileStr)
                            // 临时文件
                            val tmpXcsFile = File(tmpOpenXcsPath)
                            renameTo(tmpXcsFile, destProjectFile)

                            var projectList = tmpRepository.getAll()
                            if (projectList != null && projectList.isNotEmpty()) {
                                val firstItem = projectList[0]
                                firstItem.fileId = fileId
                                firstItem.fileName = fileName
                                firstItem.isExist = 1
                                tmpRepository.update(firstItem)
                            } else {
                                tmpRepository.insert(TmpInfo(0, fileId, fileName, 1))
                            }
                            rpcInstructionSend.sendResponse(request, fileOriFileName)
                        }

                        "compressImage" -> {
                            // Quality defaults to 90. A third argument is a ratio from 0 to 1
                            // scaled to a percentage, so 0.75 gives 75. The output is JPEG
                            // whatever suffix the destination has, and a source that BitmapFactory
                            // cannot decode answers error -1.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var sourceImagePath = parameterArray[0].asString
                            var destImagePath = parameterArray[1].asString
                            sourceImagePath = FilePathHelper.requestPathToLocalPath(sourceImagePath)
                            destImagePath = FilePathHelper.requestPathToLocalPath(destImagePath)
                            var quality = 90
                            if (parameterArray.size() >= 3) {
                                val qualityRatio = parameterArray[2].asFloat
                                quality = (qualityRatio * 100).toInt()
                            }
                            val originalBitmap = BitmapFactory.decodeFile(sourceImagePath)
                            if (originalBitmap != null) {
                                val tmpFile = File(destImagePath)
                                FileUtil.createFile(destImagePath)
                                val fileOutputStream = FileOutputStream(tmpFile)
                                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream)
                                fileOutputStream.flush()
                                fileOutputStream.close()
                                originalBitmap.recycle()
                                rpcInstructionSend.sendResponse(
                                    request,
                                    FilePathHelper.localPathToWebPath(destImagePath),
                                )
                            } else {
                                rpcInstructionSend.sendError(request, -1, "Failed to decode image")
                            }
                        }

                        "resizeAndSaveImage" -> {
                            // Arguments 2 and 3 give the exact pixel size of the output image.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var sourceImagePath = parameterArray[0].asString
                            var destImagePath = parameterArray[1].asString
                            sourceImagePath = FilePathHelper.requestPathToLocalPath(sourceImagePath)
                            destImagePath = FilePathHelper.requestPathToLocalPath(destImagePath)
                            val targetWidth = parameterArray[2].asInt
                            val targetHeight = parameterArray[3].asInt

                            val originalBitmap = BitmapFactory.decodeFile(sourceImagePath)
                            if (originalBitmap == null) {
                                rpcInstructionSend.sendError(request, -1, "Failed to decode image")
                                return@handler
                            }

                            // The image is fitted inside the target box with its aspect ratio
                            // kept. scale is the larger of the two shrink factors, and the result
                            // is centred on a white canvas of exactly the target size. Example:
                            // 400x200 into 100x100 gives factors 4 and 2, so scale is 4 and a
                            // 100x50 image is drawn at left 0, top 25, with white bands above and
                            // below. Smaller sources get a scale below 1 and are enlarged the same
                            // way.
                            val width = originalBitmap.width
                            val height = originalBitmap.height
                            // 计算缩放比例
                            val scale = (width.toFloat() / targetWidth).coerceAtLeast(height.toFloat() / targetHeight)
                            // 新的宽度和高度
                            val newWidth = (width / scale).toInt()
                            val newHeight = (height / scale).toInt()
                            // 缩放图片
                            val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
                            originalBitmap.recycle()

                            // 创建一个白色背景的画布
                            val outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(outputBitmap)
                            val paint = Paint().apply { color = Color.WHITE }
                            canvas.drawRect(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat(), paint)

                            // 将缩放后的图片绘制到画布中央
                            val left = (targetWidth - width / scale) / 2f
                            // left and top use the unrounded float size, so a fractional offset
                            // such as 12.5 is kept when drawing.
                            val top = (targetHeight - height / scale) / 2f
                            canvas.drawBitmap(scaledBitmap, left, top, null)

                            val destFile = File(destImagePath)
                            if (!destFile.exists()) {
                                FileUtil.createFile(destImagePath)
                            }
                            val fileOutputStream = FileOutputStream(destFile)
                            // JPEG has no alpha channel, which is why the canvas is first painted
                            // white rather than left transparent.
                            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                            fileOutputStream.flush()
                            fileOutputStream.close()
                            outputBitmap.recycle()
                            scaledBitmap.recycle()

                            rpcInstructionSend.sendResponse(request, true)
                        }
                        "copy" -> {
                            // When source and destination are the same, the reply is true and
                            // nothing is touched. Otherwise the destination's parent is created, a
                            // regular file goes to copyFile, and anything else, including a
                            // missing source, goes to copyDir.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var sourceFilePath = parameterArray[0].asString
                            var destFilePath = parameterArray[1].asString
                            sourceFilePath = FilePathHelper.requestPathToLocalPath(sourceFilePath)
                            destFilePath = FilePathHelper.requestPathToLocalPath(destFilePath)
                            val sourceFile = File(sourceFilePath)
                            val destFile = File(destFilePath)
                            if (sourceFile.absolutePath == destFile.absolutePath) {
                                rpcInstructionSend.sendResponse(request, true)
                                return@handler
                            }

                            // 确保目标文件（或目录）的父目录存在
                            val destParentFile = destFile.parentFile
                            if (destParentFile != null && !destParentFile.exists()) {
                                destParentFile.mkdirs()
                            }
                            if (sourceFile.isFile) {
                                FileHelper.copyFile(sourceFilePath, destFilePath)
                            } else {
                                FileHelper.copyDir(sourceFilePath, destFilePath)
                            }
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "configureCorrectGcodeManifest" -> {
                            // Laser power defaults to 10, and only exactly 20 selects
                            // template_manifest_20w.json; every other value uses
                            // template_manifest.json. The placeholders #focalLen_value,
                            // #offsetX_value and #offsetY_value are replaced verbatim with the
                            // given strings, so a missing value becomes empty text in the JSON.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val laserPower = parameterArray.safeGetParam(0)?.asInt ?: 10
                            val focalLenValue = parameterArray.safeGetParam(1)?.asString ?: ""
                            val offsetXValue = parameterArray.safeGetParam(2)?.asString ?: ""
                            val offsetYValue = parameterArray.safeGetParam(3)?.asString ?: ""
                            // copyOriginData receives the folder name originalData. The template
                            // is read from that same folder under the app root, and manifest.json
                            // is written into it.
                            ExtResHelper.copyOriginData(activity, "originalData")

                            val extResPath = FileUtil.getAppRootPth(activity)
                            val extResManifestFilePath = extResPath + "/" + "originalData"
                            val templateJsonName =
                                if (laserPower == 20) "template_manifest_20w.json" else "template_manifest.json"
                            // 模板文件
                            val templateJsonPath = extResManifestFilePath + "/" + templateJsonName
                            val templateJson = FileUtil.readFileR(templateJsonPath)
                            val correctManifest =
                                templateJson
                                    .replace("#focalLen_value", focalLenValue)
                                    .replace(
                                        "#offsetX_value",
                                        offsetXValue,
                                    ).replace("#offsetY_value", offsetYValue)

                            val correctManifestJsonPath = extResManifestFilePath + "/" + "manifest.json"

                            val correctManifestJsonFile = File(correctManifestJsonPath)

                            // An old manifest is deleted before writing, so the file holds only
                            // this call's content.
                            if (correctManifestJsonFile.exists()) {
                                correctManifestJsonFile.delete()
                            }

                            FileUtil.writeFileR(correctManifest, correctManifestJsonPath)

                            // The reply gives names relative to the app root rather than full
                            // paths: the folder originalData/, gcode_original.txt and
                            // manifest.json.
                            rpcInstructionSend.sendResponse(
                                request,
                                mutableMapOf(
                                    "relateOriginalDataFoler" to "originalData/",
                                    "relateGcodePath" to "gcode_original.txt",
                                    "manifestName" to "manifest.json",
                                ),
                            )
                        }

                        "processImages" -> {
                            // Composites two images. The middle third of image one is stretched
                            // over the whole output, and image two is placed at the given size and
                            // at a position given in image one's full coordinates, shifted back by
                            // the crop offset. The whole result is then enlarged five times.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var localImageOnePath = parameterArray[0].asString
                            var localImageTwoPath = parameterArray[1].asString
                            var resultPath = parameterArray[2].asString

                            localImageOnePath = FilePathHelper.requestPathToLocalPath(localImageOnePath)
                            localImageTwoPath = FilePathHelper.requestPathToLocalPath(localImageTwoPath)
                            resultPath = FilePathHelper.requestPathToLocalPath(resultPath)

                            val width = parameterArray[3].asFloat
                            val height = parameterArray[4].asFloat
                            val posX = parameterArray[5].asFloat
                            val posY = parameterArray[6].asFloat

                            // 加载图片
                            val correctRatio = 3
                            // The crop starts at one third of the width and height and is one
                            // third in size, using integer division. A 900x600 image one gives a
                            // 300x200 crop taken from (300, 200).
                            val image1Original = BitmapFactory.decodeFile(localImageOnePath)

                            // 图片1截取从 1/3 处开始、宽高各为 1/3 的中间区域
                            val cropWidth = image1Original.width / correctRatio
                            val cropHeight = image1Original.height / correctRatio
                            var image1Bitmap =
                                Bitmap.createBitmap(image1Original, cropWidth, cropHeight, cropWidth, cropHeight)
                            image1Original.recycle()

                            // 计算合成后的画布尺寸
                            val canvasWidth = maxOf(image1Bitmap.width, width.toInt())
                            val canvasHeight = maxOf(image1Bitmap.height, height.toInt())

                            // 定义提亮图片的放大倍率
                            val scaleFactor = 5

                            // Worked case with the 300x200 crop and width 250, height 100, posX
                            // 400, posY 260. The canvas is 300x200 before scaling (the larger of
                            // crop and given size on each side). Image two starts at (400-300,
                            // 260-200) = (100, 60) and ends at (350, 160). After the factor of 5
                            // the output is 1500x1000 and image two fills Rect(500, 300, 1750,
                            // 800).
                            val image2Bitmap = BitmapFactory.decodeFile(localImageTwoPath)
                            // 计算图片1和图片2在画布上的绘制区域
                            val image1Rect = Rect(0, 0, canvasWidth * scaleFactor, canvasHeight * scaleFactor)
                            val image2Left = posX.toInt() - cropWidth
                            val image2Top = posY.toInt() - cropHeight
                            val image2Rect = Rect(
                                image2Left * scaleFactor,
                                image2Top * scaleFactor,
                                (image2Left + width).toInt() * scaleFactor,
                                (image2Top + height).toInt() * scaleFactor,
                            )

                            // 创建合成后的画布
                            val resultBitmap =
                                Bitmap.createBitmap(canvasWidth * scaleFactor, canvasHeight * scaleFactor, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(resultBitmap)

                            // 将图片1和图片2绘制到画布上
                            canvas.drawBitmap(image1Bitmap, null, image1Rect, null)
                            // Image one is drawn first so that image two lies on top of it; both
                            // are stretched to their destination rectangles.
                            canvas.drawBitmap(image2Bitmap, null, image2Rect, null)

                            // 保存合成后的图片
                            val outputStream = FileOutputStream(resultPath)
                            // Saved as JPEG at quality 100, and the reply is the web form of the
                            // result path.
                            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                            outputStream.close()

                            // 释放资源
                            resultBitmap.recycle()
                            image1Bitmap.recycle()
                            image2Bitmap.recycle()

                            resultPath = FilePathHelper.localPathToWebPath(resultPath)
                            rpcInstructionSend.sendResponse(request, resultPath)
                        }

                        "getAppPath" -> {
                            // Replies with localhost, a separator, the app root and a trailing
                            // separator, the same shape copySystemFileProject returns for imported
                            // files.
                            rpcInstructionSend.sendResponse(
                                request,
                                "localhost" + File.separator + FileUtil.getAppRootFile(activity) + File.separator,
                            )
                        }

                        "zipFiles" -> {
                            // An existing target is removed first. Each source is then converted
                            // separately and added to one ZipOutputStream through
                            // FileHelper.addToZipFile.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val sourceFilePathsArray = parameterArray[0].asJsonArray
                            var targetZipPath = parameterArray[1].asString
                            targetZipPath = FilePathHelper.requestPathToLocalPath(targetZipPath)
                            val zipFile = File(targetZipPath)
                            // 如果zipFile已存在，则delete，任何类型的都删除
                            if (zipFile.exists()) {
                                zipFile.delete()
                            }

                            val outputZipFile = File(targetZipPath)
                            var fosOut: FileOutputStream? = null
                            var zosOut: ZipOutputStream? = null

                            try {
                                fosOut = FileOutputStream(outputZipFile)
                                zosOut = ZipOutputStream(fosOut)
                                for (sourceFilePath in sourceFilePathsArray) {
                                    val tmpLocalPath = FilePathHelper.requestPathToLocalPath(sourceFilePath.asString)
                                    val fileNameItem = File(tmpLocalPath)
                                    FileHelper.addToZipFile(fileNameItem, zosOut)
                                }
                                // The zip stream is closed before the file stream because closing
                                // it writes the archive's central directory through to the file.
                                // An IOException anywhere closes whatever was opened and replies
                                // false rather than sending an error.
                                zosOut.close()
                                fosOut.close()
                                println("文件夹压缩完成: $targetZipPath")
                                rpcInstructionSend.sendResponse(request, true)
                            } catch (e: IOException) {
                                zosOut?.close()
                                fosOut?.close()
                                rpcInstructionSend.sendResponse(request, false)
                            }
                        }

                        "combineFiles" -> {
                            // Argument 0 is decoded into a List<String> with Gson. If decoding
                            // fails the list is empty, combineFiles is still called with it, and
                            // the reply is true; only an exception from path conversion or from
                            // FileHelper.combineFiles answers false.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            Log.d("combineFiles", "combine " + parameterArray[0])
                            val files = parameterArray[0].asJsonArray
                            Log.d("combineFiles", "combine 222222 " + files)
                            var outputPath = parameterArray[1].asString
                            outputPath = FilePathHelper.requestPathToLocalPath(outputPath)
                            var newFiles: List<String> = emptyList()
                            try {
                                runCatching {
                                    val filesList: List<String> =
                                        Gson().fromJson(files, object : TypeToken<List<String>>() {}.type)
                                    filesList
                                }.onSuccess {
                                    newFiles = it
                                    Log.d("combineFiles", "combineFiles :success " + newFiles.size)
                                }.onFailure {
                                    newFiles = emptyList()
                                    Log.d("combineFiles", "combineFiles :failure")
                                }
                                val newLocalFiles = newFiles.map { FilePathHelper.requestPathToLocalPath(it) }
                                FileHelper.combineFiles(newLocalFiles, outputPath)
                                rpcInstructionSend.sendResponse(request, true)
                            } catch (e: Exception) {
                                Log.d("combineFiles", "combine error: " + e)
                                rpcInstructionSend.sendResponse(request, false)
                            }
                        }

                        "getFilesSize" -> {
                            // Sums the byte lengths of the files that exist and adds nothing for
                            // missing paths, so files of 10 and 20 bytes plus one missing path
                            // reply 30. map is used only to iterate, and its result is discarded.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val filePathsArray = parameterArray[0].asJsonArray
                            var totalSize: Long = 0
                            filePathsArray.map {
                                var filePath = it.asString
                                filePath = FilePathHelper.requestPathToLocalPath(filePath)
                                val file = File(filePath)
                                if (file.exists()) {
                                    totalSize += file.length()
                                }
                            }
                            rpcInstructionSend.sendResponse(request, totalSize)
                        }

                        "writeJSON" -> {
                            // Replaces the file outright: any old file is deleted,
                            // FileUtil.writeFileR writes the text, and the reply is the local
                            // path, not a web path.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var filePath = parameterArray[0].asString
                            filePath = FilePathHelper.requestPathToLocalPath(filePath)
                            val data = parameterArray[1].asString
                            val file = File(filePath)
                            if (file.exists()) {
                                file.delete()
                            }
                            FileUtil.writeFileR(data, filePath)
                            rpcInstructionSend.sendResponse(request, filePath)
                        }

                        "write" -> {
                            // 解析传入的参数
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)

                            // 获取文件路径
                            val filePathW = parameterArray[0].asString
                            // A false third argument marks the converted path as relative, and it
                            // is joined to the app root with a separator, so config/a.json becomes
                            // <root>/config/a.json. The file is deleted, created empty and written
                            // with Kotlin's writeText in UTF-8. The reply is whether the file
                            // exists afterwards.
                            val file = FilePathHelper.requestPathToLocalPath(filePathW)

                            // 获取要写入的内容
                            val data = parameterArray[1].asString

                            // 获取标志位，判断是相对路径还是完整路径
                            val isAbsolutePath = parameterArray[2].asBoolean

                            // 根据标志位决定路径处理方式
                            val filePath =
                                if (isAbsolutePath) {
                                    // 完整路径
                                    file
                                } else {
                                    // 相对路径，拼接目录
                                    FileUtil.getAppRootPth(activity) + File.separator + file
                                }

                            // 创建文件对象
                            val targetFile = File(filePath)

                            // 如果文件已存在，删除它
                            if (targetFile.exists()) {
                                targetFile.delete()
                            }

                            // 创建新文件
                            targetFile.createNewFile()

                            // 写入内容
                            targetFile.writeText(data)

                            // 返回文件是否存在
                            rpcInstructionSend.sendResponse(request, targetFile.exists())
                        }

                        "delete" -> {
                            // A regular file goes to FileUtil.deleteFile; anything else, whether a
                            // folder or a missing path, goes to deleteRecursive. The reply is true
                            // in every case.
                            var filePath = InstructionParse.gson.fromJson(request.params, JsonArray::class.java).get(0).asString
                            filePath = FilePathHelper.requestPathToLocalPath(filePath)
                            val file = File(filePath)
                            if (file.isFile) {
                                FileUtil.deleteFile(filePath)
                            } else {
                                deleteRecursive(file)
                            }
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "deleteAllTempXcsFile" -> {
                            // Clears every MultiProjectInfo row and the whole temp_project folder,
                            // including its image subfolder. Nothing is recreated here; renameTo
                            // recreates the parent folder when a later saveTempXCS moves a file
                            // in.
                            multiProjectRepository.deleteAll()
                            deleteRecursive(File(localTempFileStart))
                            rpcInstructionSend.sendResponse(request, 1)
                        }

                        "read2String" -> {
                            // A missing file replies with an empty string instead of an error, so
                            // the caller cannot tell it apart from an empty file; an existing one
                            // is read with FileUtil.readFileI.
                            var filePathRead = InstructionParse.gson.fromJson(request.params, JsonArray::class.java).get(0).asString
                            filePathRead = FilePathHelper.requestPathToLocalPath(filePathRead)
                            val file = File(filePathRead)
                            if (!file.exists()) {
                                rpcInstructionSend.sendResponse(request, "")
                                return@handler
                            }

                            val data = FileUtil.readFileI(filePathRead)
                            rpcInstructionSend.sendResponse(request, data)
                        }

                        "readdirSync" -> {
                            var filePathReaderDir = InstructionParse.gson.fromJson(request.params, JsonArray::class.java).get(0).asString
                            filePathReaderDir = FilePathHelper.requestPathToLocalPath(filePathReaderDir)
                            val file = File(filePathReaderDir)
                            // File.list returns null for a path that is not a readable folder, and
                            // that null is sent as the reply. Otherwise the array holds bare entry
                            // names, not paths.
                            val list = file.list()
                            rpcInstructionSend.sendResponse(request, list)
                        }

                        "calculateMd5" -> {
                            val filePath = InstructionParse.gson.fromJson(request.params, JsonArray::class.java).get(0).asString
                            // The checksum is computed on the converted local path and replied
                            // exactly as MD5Checksum returns it.
                            val md5Value = MD5Checksum.getMD5Checksum(FilePathHelper.requestPathToLocalPath(filePath))
                            rpcInstructionSend.sendResponse(request, md5Value)
                        }

                        "copyFile" -> {
                            val parameters = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var sourceFilePath = parameters[0].asString
                            sourceFilePath = FilePathHelper.requestPathToLocalPath(sourceFilePath)
                            var destinationFilePath = parameters[1].asString
                            destinationFilePath = FilePathHelper.requestPathToLocalPath(destinationFilePath)
                            // The destination is deleted first, so FileHelper.copyFile never finds
                            // an old file there. Unlike copy, this branch handles a single file
                            // and has no same-path shortcut.
                            File(destinationFilePath).delete()
                            FileHelper.copyFile(sourceFilePath, destinationFilePath)
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "saveMultiCanvasShotImg" -> {
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val multiProjectId = parameterArray[0].asString
                            val multiCanvasId = parameterArray[1].asString
                            var shotFilePath = parameterArray[2].asString

                            // The shot path gets only the http conversion. FileUtil.createFile
                            // runs on the destination first, and renameTo then deletes whatever is
                            // there before moving the shot, so an earlier shot of the same canvas
                            // is replaced. The reply is the web path of
                            // multi_canvas_image/<multiId>/<canvasId>.jpg.
                            shotFilePath = FilePathHelper.requestHttpPathToLocalPath(shotFilePath)
                            val destFilePath = localMultiCanvasShotFileStart + "/" + multiProjectId + "/" + multiCanvasId + ".jpg"
                            FileUtil.createFile(destFilePath)

                            val shotFile = File(shotFilePath)
                            val destFile = File(destFilePath)
                            renameTo(shotFile, destFile)
                            rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(destFilePath))
                        }

                        "writeGCode" -> {
                            // G-code arrives in chunks: each call writes argument 1 to the stream
                            // GCodeWriteStream returns for the path, and the last chunk sets the
                            // finished mark. When the path is already marked finished, the old
                            // file is deleted first, so a new job starts from an empty file
                            // instead of adding to the previous one. gcodeStr holds only the
                            // latest chunk.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            var filePath = parameterArray[0].asString
                            gcodeStr = parameterArray[1].asString
                            val isFinished = parameterArray[2].asBoolean
                            filePath = FilePathHelper.requestPathToLocalPath(filePath)

                            if (GCodeWriteStream.isWriteFinish(filePath)) {
                                val file = File(filePath)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                            GCodeWriteStream.getWriteStream(filePath).write(gcodeStr.toByteArray())
                            if (isFinished) {
                                GCodeWriteStream.setWriteFinish(filePath)
                            }
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "exists" -> {
                            var filePath = InstructionParse.gson.fromJson(request.params, JsonArray::class.java).get(0).asString
                            filePath = FilePathHelper.requestPathToLocalPath(filePath)

                            val file = File(filePath)
                            rpcInstructionSend.sendResponse(request, file.exists())
                        }

                        "openDialog" -> {
                            // Stores the request in picRequest and sends no reply here. The type
                            // field of the first argument selects the action: 0 opens the camera
                            // with request code 101 and keeps the photo URI in cameraUri, 1 the
                            // album (100), 2 the file picker (120), and 3 and 4 the system file
                            // picker (130). Any other type starts nothing, and nothing in this
                            // class answers the stored request.
                            picRequest = request
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val paramType = parameterArray[0].asJsonObject.get("type").asInt
                            when (paramType) {
                                0 -> {
                                    // 打开多媒体拍摄照片开关
                                    val cameraUtil = CameraUtil()
                                    cameraUri = cameraUtil.openCamera(activity = activity, requestCode = 101)
                                }

                                1 -> {
                                    // 打开多媒体选择照片开关
                                    PhotoUtil.startAlbum(activity = activity, requestCode = 100)
                                }

                                2 -> {
                                    // 打开文件选择开关
                                    PhotoUtil.startFileSelected(activity = activity, requestCode = 120)
                                }

                                3 -> {
                                    // 打开系统文件选择
                                    IntentUtil.selectSystemFile(activity = activity, requestCode = 130)
                                }

                                4 -> {
                                    // 打开系统文件选择
                                    IntentUtil.selectSystemFile(activity = activity, requestCode = 130)
                                }
                            }
                        }

                        "selectPhoto" -> {
                            // 创建并显示 ImagePickerBottomSheetFragment
                            val imagePicker =
                                ImagePickerBottomSheetFragment.newInstance(GetRpcImagePickerListener(this@FileHelperRpcExtend, request))
                            // Shows the bottom sheet and returns without replying;
                            // GetRpcImagePickerListener receives this instance and the request for
                            // the later answer.
                            imagePicker.show(activity.supportFragmentManager, "ImagePicker")
                        }

                        "cancelUploadGcode" -> {
                            // Cancels through OkHttpUpload, which is separate from the CloudUpload
                            // instance used by the other cancel branches.
                            OkHttpUpload.cancelUpload()
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        // 上传 G 代码文件
                        "uploadGcode" -> {
                            // 解析参数数组
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)

                            // 获取地址
                            val url = parameterArray[0].asString

                            // 获取头部代码和尾部代码
                            val headCode = parameterArray[1].asString
                            val tailCode = parameterArray[2].asString

                            // 获取文件名
                            val fileName = parameterArray[3].asString

                            // 获取是否是表单
                            val isForm = parameterArray[4].asBoolean

                            // 获取类型
                            val gType = parameterArray[5].asString

                            // The G-code file is looked up by name directly under getAppRootFile,
                            // with an empty extra-parameter map, and the head and tail code are
                            // passed on to the uploader. isForm chooses a form upload or a stream
                            // upload; only the stream upload also receives the type string.
                            val paramsMap = emptyMap<String, String>()
                            val gFile = File((FileUtil.getAppRootFile(activity).toString()) + "/" + fileName)

                            // The reply is whether the file existed, sent right after the upload
                            // starts. Progress, success and failure arrive later through
                            // sendCallback and GetRpcUploadCallback.
                            var isEnableResponse = gFile.exists()
                            // 调用上传方法
                            if (isForm) {
                                // Progress is sent as a fraction, (alreadySize - 1) / totalSize,
                                // not a percentage; 501 of 1000 gives 0.5.
                                OkHttpUpload.uploadGcodeFileForm(
                                    gFile,
                                    url,
                                    paramsMap,
                                    headCode,
                                    tailCode,
                                    GetRpcUploadCallback(this@FileHelperRpcExtend, request),
                                ) { totalSize, alreadySize ->
                                    val progress = (alreadySize - 1).toFloat() / totalSize.toFloat()
                                    println(progress)
                                    rpcInstructionSend.sendCallback(request, progress)
                                }
                            } else {
                                OkHttpUpload.uploadGcodeFileStream(
                                    gFile,
                                    url,
                                    paramsMap,
                                    headCode,
                                    tailCode,
                                    gType,
                                    GetRpcUploadCallback(this@FileHelperRpcExtend, request),
                                ) { totalSize, alreadySize ->
                                    val progress = (alreadySize - 1).toFloat() / totalSize.toFloat()
                                    println(progress)
                                    rpcInstructionSend.sendCallback(request, progress)
                                }
                            }
                            rpcInstructionSend.sendResponse(request, isEnableResponse)
                        }

                        "uploadXcsPhoto" -> {
                            // Uploads the picture to XcsApp/CameraLocation/<yyyy-MM-dd>/<uuid>.jpg
                            // using the device's local date. The reply true only means the upload
                            // started; GetRpcLogCallback receives the local path and the request
                            // for the outcome.
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            val apiUrl = parameterArray[0].asString
                            val token = parameterArray[1].asString
                            var localFilePath = parameterArray[2].asString
                            localFilePath = FilePathHelper.requestPathToLocalPath(localFilePath)
                            val currentDate = LocalDate.now()
                            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                            val dateString = currentDate.format(formatter)
                            val projectId = UUID.randomUUID().toString()
                            val toPathXcs =
                                "XcsApp" + File.separator + "CameraLocation" + File.separator + dateString + File.separator + projectId + ".jpg"

                            CloudUpload.instance.startUploadCorrectPic(
                                activity,
                                apiUrl,
                                token,
                                File(localFilePath),
                                toPathXcs,
                                GetRpcLogCallback(
                                    this@FileHelperRpcExtend,
                                    localFilePath,
                                    request,
                                ),
                            )
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        // 取消上传图片
                        "cancelUploadPhoto" -> {
                            CloudUpload.instance.performCancelState(true)
                            CloudUpload.instance.cancelUpload()
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "saveImageToAlbum" -> {
                            // 解析参数数组
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            // Only the http conversion is applied. The file is decoded into a
                            // Bitmap, handed with its FileUtil.getFileName name to
                            // FileHelper.saveImageToGallery, and then recycled.
                            var localFilePath = parameterArray[0].asString
                            localFilePath = FilePathHelper.requestHttpPathToLocalPath(localFilePath)

                            val temBitmap = BitmapFactory.decodeFile(localFilePath)
                            FileHelper.saveImageToGallery(activity, temBitmap, FileUtil.getFileName(localFilePath))
                            temBitmap.recycle() // 释放内存

                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "getImagePixelSize" -> {
                            // A missing file throws IllegalArgumentException out of the handler
                            // instead of replying. With inJustDecodeBounds, BitmapFactory reads
                            // only the header, returns no bitmap and fills outWidth and outHeight;
                            // for a file it cannot decode, both are -1.
                            var localFilePath = InstructionParse.gson.fromJson(request.params, JsonArray::class.java).get(0).asString

                            localFilePath = FilePathHelper.requestHttpPathToLocalPath(localFilePath)

                            val file = File(localFilePath)

                            if (!file.exists()) {
                                throw IllegalArgumentException("File does not exist: $localFilePath")
                            }

                            // 使用 BitmapFactory.Options 获取图片大小
                            val options =
                                BitmapFactory.Options().apply {
                                    inJustDecodeBounds = true // 只解码图片的大小，不解码实际内容
                                }

                            // 解码图片文件的大小
                            BitmapFactory.decodeFile(localFilePath, options)

                            val width = options.outWidth
                            val height = options.outHeight
                            rpcInstructionSend.sendResponse(
                                request,
                                mapOf(
                                    "width" to width,
                                    "height" to height,
                                ),
                            )
                        }

                        "uploadXcs" -> {
                            // 提取请求的参数
                            val parameterArray = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                            // Uploads a saved project by id. The local file is
                            // project/<fileId>.xcs and the remote name is a fresh UUID under
                            // XcsApp/<uid>/. A screenshot at project/image/<id>.png is read as
                            // Base64 and goes first through uploadShortFile; without one, the
                            // project file is uploaded directly. An unknown id answers code 0.
                            val baseUrl = parameterArray[0].asString
                            val apiUrl = parameterArray[1].asString
                            val id = parameterArray[2].asString
                            val token = parameterArray[3].asString
                            val uid = parameterArray[4].asString

                            // 根据 id 查询项目文件
                            val proFile = projectRepository.getById(id)
                            val projectId = UUID.randomUUID().toString()
                            if (proFile == null) {
                                rpcInstructionSend.sendError(request, 0, "根据fileId查询项目失败")
                                return@handler
                            }

                            // 构建文件路径
                            val localFilePath = "$localFileStart/${proFile.fileId}.xcs"
                            val destXcsFile = File(localFilePath)

                            // 构建项目文件的存储路径
                            val toPathXcs = "XcsApp" + File.separator + uid + File.separator + projectId + ".xcs"

                            // 构建截图文件路径
                            val sourcePath = localShotImageStart + File.separator + id + projectShotSuffix
                            val shotFile = File(sourcePath)
                            // 文件是否存在检查
                            if (shotFile.exists()) {
                                val toShortFilePath = "XcsApp" + File.separator + uid + File.separator + projectId + projectShotSuffix
                                // uploadShortFile writes this Base64 into a new temp png before
                                // uploading, so the stored screenshot is only read, never moved.
                                var base64String: String? = Base64Util.readBase64FromFile(sourcePath)

                                if (base64String != null) {
                                    uploadShortFile(
                                        toShortFilePath,
                                        proFile.fileName,
                                        destXcsFile,
                                        toPathXcs,
                                        base64String,
                                        baseUrl,
                                        token,
                                        apiUrl,
                                        proFile.extId ?: "",
                                        request,
                                    )
                                } else {
                                    // A screenshot that exists but cannot be read fails the whole
                                    // request instead of falling back to a project-only upload.
                                    rpcInstructionSend.sendError(request, 0, "读取截图失败")
                                }
                            } else {
                                // 没有截图文件，直接上传项目文件
                                uploadProjectFile(
                                    null,
                                    proFile.fileName,
                                    baseUrl,
                                    destXcsFile,
                                    toPathXcs,
                                    token,
                                    apiUrl,
                                    proFile.extId ?: "",
                                    request,
                                )
                            }
                        }

                        "cancelUploadXcsFromSystem" -> {
                            CloudUpload.instance.performCancelState(true)
                            CloudUpload.instance.cancelUpload()
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        "cancelDownloadXcs" -> {
                            // Cancels through CloudDownload without an id, unlike
                            // cancelDownloadFile.
                            CloudDownload.cancelDownload()
                            rpcInstructionSend.sendResponse(request, true)
                        }

                        else -> {
                            // An unknown method name throws NoMatchMethodException with the
                            // service and method instead of sending a reply.
                            throw NoMatchMethodException(request.service, request.method)
                        }
                    }
                },
            )
        return rpc
    }

    /**
     * 递归删除文件或目录。 如果目标是目录，会先删除目录中的所有文件，然后删除目录本身。
     *
     * @param fileOrDirectory 要删除的文件或目录。
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        // Children are removed first because File.delete only removes empty folders. A plain file
        // or a missing path goes straight to the final delete, whose result is not checked.
        if (fileOrDirectory.isDirectory()) for (child in fileOrDirectory.listFiles()) deleteRecursive(child)

        fileOrDirectory.delete()
    }

    /**
     * 获取所有的项目文件信息。
     *
     * @return 项目文件信息的列表。
     */
    private fun getAllProject(): List<Project> {
        // Converts every ProjectInfo row into the Project view in the order the repository returns
        // them; an empty table gives an empty list.
        val rst = mutableListOf<Project>()
        val projectList = projectRepository.getAll()
        projectList.forEach { projectItem -> rst.add(projectInfo2Project(projectItem)) }
        return rst
    }

    /**
     * 将 `ProjectInfo` 转换为 `Project`。
     *
     * @param projectInfo 要转换的项目信息。
     * @return 转换后的项目对象。
     */
    private fun projectInfo2Project(projectInfo: ProjectInfo): Project {
        // Both paths come from the id alone: project/<id>.xcs and project/image/<id>.png. The
        // screenshot entry is empty text when the png is missing, and the size comes from
        // File.length, which is 0 for a missing .xcs. updateDate is sent as epoch milliseconds,
        // and a null extId becomes empty text.
        val shotFilePath = localShotImageStart + File.separator + projectInfo.fileId + projectShotSuffix
        val xcsFilePath = localFileStart + File.separator + projectInfo.fileId + ".xcs"
        return Project(
            "" + FilePathHelper.localPathToWebPath(xcsFilePath),
            projectInfo.updateDate.time,
            projectInfo.fileName,
            projectInfo.fileId.toString(),
            if (File(shotFilePath).exists()) {
                ("" + FilePathHelper.localPathToWebPath(shotFilePath))
            } else {
                ""
            },
            File(xcsFilePath).length(),
            projectInfo.extId ?: "",
        )
    }

    /**
     * 获取所有临时项目文件信息。
     *
     * @return 临时项目文件信息的列表。
     */
    private fun getAllTempProject(): List<TempProject> {
        // Converts every MultiProjectInfo row into a TempProject; an empty table gives an empty
        // list.
        val rst = mutableListOf<TempProject>()
        val projectList = multiProjectRepository.getAll()
        projectList.forEach { projectItem -> rst.add(tempProjectInfo2Project(projectItem)) }
        return rst
    }

    /**
     * 将 `MultiProjectInfo` 转换为 `TempProject`。
     *
     * @param tempProjectInfo 要转换的临时项目信息。
     * @return 转换后的临时项目对象。
     */
    private fun tempProjectInfo2Project(tempProjectInfo: MultiProjectInfo): TempProject {
        // Paths use tempFileId, the multi-canvas id that saveTempXCS names files with:
        // temp_project/<id>.xcs and temp_project/image/<id>.png. Both dates are force-unwrapped,
        // so each row must carry them. Missing power info from getPowerInfo becomes empty text.
        val shotFilePath = localTempShotImageStart + File.separator + tempProjectInfo.tempFileId + projectShotSuffix
        val xcsFilePath = localTempFileStart + File.separator + tempProjectInfo.tempFileId + ".xcs"

        return TempProject(
            tempProjectInfo.tempFileId.toString(),
            tempProjectInfo.fileId.toString(),
            tempProjectInfo.fileName,
            tempProjectInfo.extId,
            tempProjectInfo.extInstanceId,
            tempProjectInfo.updateDate!!,
            tempProjectInfo.createDate!!,
            ("" + FilePathHelper.localPathToWebPath(xcsFilePath)),
            if (File(shotFilePath).exists()) {
                ("" + FilePathHelper.localPathToWebPath(shotFilePath))
            } else {
                ""
            },
            tempProjectInfo.getPowerInfo() ?: "",
        )
    }

    /**
     * 上传截图文件到云端并更新相关信息。
     *
     * @param toShortFilePath 截图文件的目标路径。
     * @param fileName 项目文件的名称。
     * @param xcsFile 项目文件。
     * @param toPathXcs 项目文件的目标路径。
     * @param base64ImageData 截图文件的 Base64 编码数据。
     * @param baseUrl 云端存储的基本 URL。
     * @param token 云端存储的访问令牌。
     * @param apiUrl 云端存储的 API URL。
     */
    @Throws(IOException::class)
    private fun uploadShortFile(
        toShortFilePath: String,
        fileName: String,
        xcsFile: File,
        toPathXcs: String,
        base64ImageData: String,
        baseUrl: String?,
        token: String?,
        apiUrl: String?,
        deviceExtID: String,
        rpcRequest: RpcRequest,
    ) {
        // Decodes the screenshot into a png named by the current millisecond time inside
        // project/image and starts its upload to toShortFilePath. UploadShortFileCallback receives
        // that temp path together with the name, file, keys, URLs, token, ext id and request. No
        // reply is sent here.
        val temImageFilePathStr = localShotImageStart + File.separator + System.currentTimeMillis() + projectShotSuffix
        val temImageFilePath = File(temImageFilePathStr)
        Base64Util.base64ToFile(base64ImageData, temImageFilePath)

        CloudUpload.instance.startUpload(
            activity,
            baseUrl ?: "",
            token ?: "",
            temImageFilePath,
            toShortFilePath,
            UploadShortFileCallback(
                temImageFilePathStr,
                this@FileHelperRpcExtend,
                fileName,
                baseUrl,
                xcsFile,
                toPathXcs,
                token,
                apiUrl,
                deviceExtID,
                rpcRequest,
            ),
        )
    }

    /**
     * 上传项目文件到云端并刷新项目列表。
     *
     * @param shotImageUrl 截图文件的 URL，默认为 null。
     * @param fileName 项目文件的名称。
     * @param baseUrl 云端存储的基本 URL。
     * @param xcsFile 项目文件，默认为 null。
     * @param toPathXcs 项目文件的目标路径，默认为空字符串。
     * @param token 云端存储的访问令牌，默认为空字符串。
     * @param apiUrl 云端存储的 API URL，默认为空字符串。
     */
    fun uploadProjectFile(
        shotImageUrl: String? = null,
        fileName: String?,
        baseUrl: String?,
        xcsFile: File? = null,
        toPathXcs: String? = "",
        token: String? = "",
        apiUrl: String? = "",
        deviceExtID: String,
        rpcRequest: RpcRequest,
    ) {
        // A null file returns without any reply. Otherwise the reply, whether the file exists, is
        // sent as soon as the upload starts, and everything after that arrives as callbacks:
        // progress strings, the error code on failure, and on success a requestAddFile call.
        // Inside onSuccess, result is the string CloudUpload passes in, shadowing the outer exists
        // flag, and the file size is sent as a decimal string.
        if (xcsFile == null) {
            return
        }

        val result = xcsFile.exists()

        CloudUpload.instance.startUpload(
            activity,
            baseUrl ?: "",
            token ?: "",
            xcsFile,
            toPathXcs ?: "",
            object : CloudCallback {
                override fun onSuccess(result: String) {
                    Log.e(TAG, "upload project success")
                    CloudUpload.instance.requestAddFile(
                        apiUrl ?: "",
                        token ?: "",
                        fileName ?: "",
                        result,
                        shotImageUrl,
                        xcsFile.length().toString(),
                        deviceExtID,
                        UploadProjectCallback(this@FileHelperRpcExtend, rpcRequest, shotImageUrl, result),
                    )
                }

                override fun onProgress(progress: String) {
                    println("cloud project upload progress $progress")
                    rpcInstructionSend.sendCallback(rpcRequest, progress)
                }

                override fun onFailure(
                    result: String,
                    err: Int,
                ) {
                    Log.e(TAG, "upload project fail , err is $result , code is $err")
                    rpcInstructionSend.sendCallback(rpcRequest, err)
                }
            },
        )
        rpcInstructionSend.sendResponse(rpcRequest, result)
    }

    /**
     * 列出指定路径下的文件。
     *
     * @param path 要列出文件的路径。
     * @param localFileStart 本地文件存储的起始路径。
     * @return 包含文件信息的 ArrayList。
     */
    private fun listFilePath(
        path: String,
        localFileStart: String,
    ): ArrayList<HashMap<String, Any>> {
        // Sorts the folder's entries with ListFilePathComparator and keeps only those whose
        // FileUtil.getFileType is xcs. Each map holds path (the given prefix, a separator and the
        // absolute path joined as text), time (lastModified in milliseconds) and name (from
        // FileUtil.getFileName). A missing folder or a null listing yields an empty list.
        val arr = arrayListOf<HashMap<String, Any>>()
        val file = File(path)
        if (!file.exists()) {
            return arr
        }
        val files = file.listFiles() ?: return arr
        Arrays.sort(files, ListFilePathComparator)
        for (f in files) {
            val fileSuffix = FileUtil.getFileType(f.name)
            if (fileSuffix == "xcs") {
                val hashMap = HashMap<String, Any>()
                hashMap["path"] = localFileStart + File.separator + f.absolutePath
                hashMap["time"] = f.lastModified()
                val fileName = FileUtil.getFileName(f.name)
                hashMap["name"] = fileName
                arr.add(hashMap)
            }
        }
        return arr
    }

    /**
     * Moves srcFile onto destFile. An existing destination is deleted first so the move replaces
     * it, and missing parent folders are created. File.renameTo's result is not returned, so
     * callers test destFile.exists() afterwards; because the old destination is already gone, a
     * failed move leaves no destination and that test reports the failure.
     */
    fun renameTo(
        srcFile: File,
        destFile: File,
    ) {
        if (destFile.exists()) {
            // 目标文件已经存在
            destFile.delete()
        }

        if (!destFile.parentFile.exists()) {
            destFile.parentFile.mkdirs()
        }
        srcFile.renameTo(destFile)
    }

    /**
     * 复制文件。
     *
     * @param path 源文件路径。
     * @param newFileName 目标文件路径。
     */
    private fun copyFile(
        path: String,
        newFileName: String,
    ) {
        // Copies with FileUtil.copyFileUsingFileChannels; an IOException is printed and not passed
        // on.
        val newFile = File(newFileName)
        try {
            FileUtil.copyFileUsingFileChannels(File(path), newFile)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 复制XCS文件。
     *
     * @param path 源文件路径。
     * @param newFileName 目标文件名。
     */
    private fun copyXcsFile(
        path: String,
        newFileName: String,
    ) {
        // The destination is project/<newFileName>.xcs. A failed copy deletes the partial file, so
        // copyXCS's existence check reports failure instead of keeping a truncated project.
        val destPath = localFileStart + "/" + newFileName + ".xcs"
        val newFile = File(destPath)
        try {
            FileUtil.copyFileUsingFileChannels(File(path), newFile)
        } catch (e: IOException) {
            e.printStackTrace()
            newFile.delete()
        }
    }

    /**
     * 复制XCS截图文件。
     *
     * @param path 源文件路径。
     * @param newFileName 目标文件名。
     */
    private fun copyXcsShotFile(
        path: String,
        newFileName: String,
    ) {
        // A project with no screenshot returns before any copy; copy errors are printed and not
        // reported to the caller.
        val destPath = localShotImageStart + "/" + newFileName + projectShotSuffix
        val newFile = File(destPath)
        val sourceFile = File(path)
        if (!sourceFile.exists()) {
            return
        }
        try {
            FileUtil.copyFileUsingFileChannels(sourceFile, newFile)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 保存截图文件。
     *
     * @param shotFilePath 源截图文件路径。
     * @param fileId 项目文件ID。
     * @return 保存是否成功。
     */
    fun saveShotImage(
        shotFilePath: String,
        fileId: String,
    ): Boolean {
        // Moves the screenshot to project/image/<fileId>.png. FileUtil.createFile is asked to
        // create the target when it is absent, and File.renameTo then moves the shot onto it if
        // the shot exists. The result is true in every case, so callers learn nothing from it.
        val destFile = File(localShotImageStart + File.separator + fileId + this.projectShotSuffix)
        if (!destFile.exists()) {
            FileUtil.createFile(localShotImageStart, fileId + this.projectShotSuffix)
        }
        val shotFile = File(shotFilePath)
        if (shotFile.exists()) {
            shotFile.renameTo(destFile)
        }
        return true
    }

    /**
     * 保存临时截图文件。
     *
     * @param shotFilePath 源截图文件路径。
     * @param fileId 多画布文件ID。
     * @return 保存是否成功。
     */
    fun saveTempShotImage(
        shotFilePath: String,
        fileId: String,
    ): Boolean {
        // Same steps as saveShotImage, but into temp_project/image/<fileId>.png for multi-canvas
        // temp saves; the result is also true in every case.
        val destFile = File(localTempShotImageStart + File.separator + fileId + this.projectShotSuffix)
        if (!destFile.exists()) {
            FileUtil.createFile(localTempShotImageStart, fileId + this.projectShotSuffix)
        }
        val shotFile = File(shotFilePath)
        if (shotFile.exists()) {
            shotFile.renameTo(destFile)
        }
        return true
    }

    /**
     * 复制系统文件项目。
     *
     * @param uri 文件的URI。
     * @return 复制后的文件路径。
     */
    fun copySystemFileProject(uri: Uri?): String {
        // Imports a file chosen through the system picker. A null URI, or one whose display name
        // FileUriUtil cannot resolve, gives empty text, and every % is removed from the name. A
        // non-xcs file is not copied; the result is the service path of the URI plus a
        // ?xcstest.<type> suffix carrying the type. An .xcs file is streamed in 1024-byte blocks
        // into project/upload/<millis>/<name>, and the result is localhost, a separator and the
        // absolute path.
        if (uri == null) return ""
        val saveDir = myProjectUploadPath
        var cacheDir = File(saveDir, System.currentTimeMillis().toString())
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val fileName: String = FileUriUtil.getFileRealNameFromUri(activity, uri) ?: return ""
        val perFileName = fileName.replace("%", "")
        val recordFileType = FileUtil.getFileType(perFileName)
        if (recordFileType != "xcs") {
            return FilePathHelper.localPathToServicePath(uri.toString()) + "?xcstest.$recordFileType"
        }
        cacheDir = File(cacheDir.toString() + "/" + perFileName)
        // A numbered name is tried only if the name already exists inside the fresh timestamp
        // folder. The numbered candidates are built in project/upload itself, box-1.xcs then
        // box-2.xcs and so on, and the first free one is created empty before the copy.
        if (cacheDir.exists()) {
            val realName = FileUtil.getFileName(perFileName)
            for (i in 1 until Int.MAX_VALUE) {
                cacheDir = File(saveDir + "/" + realName + "-" + i + "." + recordFileType)
                if (!cacheDir.exists()) {
                    try {
                        cacheDir.createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    break
                }
            }
        }
        try {
            // Any failure while copying deletes the destination and returns empty text; use closes
            // both streams on every path.
            activity.contentResolver.openInputStream(uri)!!.use { inputStream ->
                FileOutputStream(cacheDir).use { outputStream ->
                    val data = ByteArray(1024)
                    var len: Int
                    while (inputStream.read(data).also { len = it } != -1) {
                        outputStream.write(data, 0, len)
                    }
                    outputStream.flush()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            cacheDir.delete()
            return ""
        }
        return "localhost" + File.separator + cacheDir.absolutePath
    }

    /**
     * 清除路径前缀。
     *
     * @param queryProjectId 项目ID。
     * @return 清除前缀后的项目ID。
     */
    private fun clearPrefixPath(queryProjectId: String): String {
        // Strips a leading localhost plus the one character after it, 10 characters in all; other
        // strings are returned unchanged. Example: localhost//data/app/x.xcs, the shape
        // copySystemFileProject returns, becomes /data/app/x.xcs.
        val index = queryProjectId.indexOf("localhost", 0)
        if (index == 0) {
            return queryProjectId.substring(10)
        }
        return queryProjectId
    }

    /**
     * 获取URI的文件类型。
     *
     * @param data 文件的URI。
     * @return 文件的类型。
     */
    fun getUriFileType(data: Uri): String {
        // Resolves the display name through FileUriUtil and returns the FileUtil.getFileType of
        // that name.
        val fileName = FileUriUtil.getFileRealNameFromUri(activity, data)
        return FileUtil.getFileType(fileName)
    }
}
