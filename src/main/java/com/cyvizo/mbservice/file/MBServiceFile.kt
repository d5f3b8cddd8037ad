/*
 * Serves file-system requests arriving through the middleware: process picks a private handler by
 * the request's method name, and each handler reads its params from a map and calls FileUtil,
 * MD5Checksum or java.io.File. Most handlers run start to finish and invoke the callback once
 * before returning. openGallery and openFilePicker instead store a callback in
 * activityResultCallbackMap under a request code, launch a system activity, and reply only when
 * the host forwards onActivityResult. The compress and uncompress handlers also send progress
 * events through delegate while FileUtil works. Bad params and failed operations mostly leave as
 * thrown exceptions rather than error responses.
 */
package com.cyvizo.mbservice.file

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.FileUtil
import com.cyvizo.mbservice.utils.MD5Checksum
import com.cyvizo.mbservice.utils.fileName
import com.cyvizo.mbservice.utils.folder
import java.io.File

/**
 * Implements MBService to handle requests and IActivityResult so that the host can route activity
 * results back here. Within this class delegate is used only to send compress and uncompress
 * progress events.
 */
class MBServiceFile(override val delegate: MBResponseDelegate) : MBService, IActivityResult {
    companion object {
        /**
         * Log tag used by readFile's debug output.
         */
        const val TAG = "FileService"
        /**
         * Request codes are both the startActivityForResult code and the key into
         * activityResultCallbackMap, so the two must differ or one picker's callback would replace
         * the other's.
         */
        const val REQUEST_SYSTEM_FILE_CODE = 1000
        const val REQUEST_SYSTEM_GALLERY_CODE = 1001
    }
    /**
     * Holds at most one pending callback per request code. Starting a second gallery or file pick
     * before the first returns overwrites the earlier entry, so only the newest request gets a
     * response. Each entry removes itself after it runs.
     */
    private val activityResultCallbackMap = hashMapOf<Int,(resultIntent: Intent?)->Unit>()

    /**
     * Handlers usually report failure by throwing, not through callback, so callers of process
     * must catch ParamsException, ProcessException, RuntimeException and whatever FileUtil throws.
     * The callback is called only on success, apart from readFile's null case and the picker
     * flows, which call it later.
     */
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Method names are matched exactly and case-sensitively. Any other name, including a
        // different case, falls to the NoMatchMethodException branch, which carries both the
        // service and the method from the header.
        when(request.header.method){
            "listDir" ->{
                listDir(request,callback)
            }
            "exists" ->{
                exist(request,callback)
            }
            "rename" ->{
                rename(request,callback)
            }
            "shareFile" ->{
                shareFile(activity,request,callback)
            }
            "fileInfo" ->{
                fileInfo(request,callback)
            }
            "md5" ->{
                md5(request,callback)
            }
            "copyAsset" ->{
                copyAssetsResource(activity,request,callback)
            }
            "copyFile" ->{
                copyFile(request,callback)
            }
            "readAsset" ->{
                readAssetsFile(activity,request,callback)
            }
            "writeFile" ->{
                writeFile(request,callback)
            }
            "getBasicLocalPath" ->{
                getBasicLocalPath(activity,request,callback)
            }
            "openFilePicker" ->{
                openFilePicker(activity,request,callback)
            }
            "readFile" ->{
                readFile(request,callback)
            }
            "compressFile" ->{
                compressFile(request,callback)
            }
            "openGallery" ->{
                openGallery(activity,request,callback)
            }
            "uncompressFile" ->{
                uncompressFile(request,callback)
            }
            "mkdir" ->{
                mkDir(request,callback)
            }
            "uncompressAsset" ->{
                uncompressAssets(activity,request,callback)
            }
            "remove" ->{
                remove(request,callback)
            }
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }

    }

    /**
     * Shares the file at filePath by handing it to FileUtil.shareFile with the calling activity.
     */
    private fun shareFile(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ){
        var filePath: String = ""
        // This block is the param pattern every handler repeats. Params must be a non-empty Map,
        // and the key must map to a non-null value. That value is cast straight to String when
        // possible. Otherwise it is re-read through Gson. If the key is missing, a ParamsException
        // names the key. After this block, filePath has always been assigned, because every other
        // path throws.
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            filePath  = when {request.params["filePath"] != null ->{
                    try{
                        request.params["filePath"] as String
                    }catch (e:ClassCastException) {
                        // For a value that is not a String, Gson writes it to JSON and reads it
                        // back as a String. For example, the number 12 becomes JSON 12 and comes
                        // back as "12", and true comes back as "true". A nested map is JSON text
                        // that is not a string, so fromJson throws. That exception comes from
                        // inside this catch and is not caught by the catch below.
                        Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
                    }catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }
                }else ->{
                    throw ParamsException("There is no param named filePath!")
                }
            }
        }else{
            // Failure order: params that are not a map raise a plain RuntimeException, a null
            // params raises ParamsException("Params is null"), and an empty map raises
            // ParamsException("Params is empty").
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        FileUtil.shareFile(activity, filePath)

        // The response carries no data and is sent as soon as FileUtil.shareFile returns, whatever
        // that call does afterwards.
        callback(Response(request.header))

    }

    /**
     * Reads oldPath and then fileName, in that order. When both are missing, the error names
     * oldPath.
     */
    private fun rename(
        request: Request,
        callback: (Response) -> Unit
    ){
        var oldPath: String
        var fileName: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            oldPath  = when {request.params["oldPath"] != null ->{
                try{
                    request.params["oldPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["oldPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named oldPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }

        // The first block has already thrown unless params is a non-empty map, so only the
        // missing-key or conversion paths of this second block can still fail here.
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            fileName  = when {request.params["fileName"] != null ->{
                try{
                    request.params["fileName"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["fileName"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named fileName!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        // Both values go to FileUtil.renameFile unchanged. The response carries no data.
        FileUtil.renameFile(oldPath,fileName)

        callback(Response(request.header))

    }

    /**
     * Answers with the checksum that MD5Checksum computes for the file at filePath.
     */
    private fun md5(
        request: Request,
        callback: (Response) -> Unit
    ){
        var filePath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            filePath  = when {request.params["filePath"] != null ->{
                try{
                    request.params["filePath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named filePath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        // The checksum is passed to the response as returned, with no null or error check, so a
        // failure inside getMD5Checksum either throws or shows up as whatever value it returns.
        val hashCode = MD5Checksum.getMD5Checksum(filePath)
        callback(Response(request.header,hashCode))

    }

    /**
     * Copies the file at filePath to destPath, reading both params with the shared pattern,
     * filePath first.
     */
    private fun copyFile(
        request: Request,
        callback: (Response) -> Unit
    ){
        var filePath: String
        var destPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            filePath  = when {request.params["filePath"] != null ->{
                try{
                    request.params["filePath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named filePath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }

        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            destPath  = when {request.params["destPath"] != null ->{
                try{
                    request.params["destPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["destPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named destPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        FileUtil.copyFile(filePath, destPath)

        // The data true is a constant sent after FileUtil.copyFile returns without throwing. It is
        // not derived from any result of the copy.
        callback(Response(request.header,true))

    }

    /**
     * Deletes the path given by the path param through FileUtil.deleteFile.
     */
    private fun remove(
        request: Request,
        callback: (Response) -> Unit
    ){
        var path: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            path  = when {request.params["path"] != null ->{
                try{
                    request.params["path"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["path"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named path!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        FileUtil.deleteFile(path)

        // A fixed true means only that deleteFile returned without throwing.
        callback(Response(request.header,true))

    }

    /**
     * Creates the directory path in dirPath through FileUtil.createDirs, then answers true.
     */
    private fun mkDir(
        request: Request,
        callback: (Response) -> Unit
    ){
        var dirPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            dirPath  = when {request.params["dirPath"] != null ->{
                try{
                    request.params["dirPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["dirPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named dirPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        FileUtil.createDirs(dirPath)

        callback(Response(request.header,true))
    }

    /**
     * Reads the whole file at filePath through FileUtil.readFile and returns its result as the
     * response data.
     */
    private fun readFile(
        request: Request,
        callback: (Response) -> Unit
    ){
        var filePath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            filePath  = when {request.params["filePath"] != null ->{
                try{
                    request.params["filePath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named filePath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        // FileUtil.readFile takes a File, so a relative filePath resolves against the process
        // working directory, as java.io.File does.
        val readFileB64 = FileUtil.readFile(File(filePath))
        Log.d(TAG,"readFile:$readFileB64")
        // This is the one handler that reports failure through the callback. A null result
        // produces a Response with null data and a ProcessException. The return keeps the callback
        // from running a second time with the null.
        if(readFileB64 == null){
            callback(Response(request.header,null, ProcessException("读取文件失败")))
            return
        }
        callback(Response(request.header,readFileB64))

    }

    /**
     * Answers with File.exists() for filePath as a Boolean. A missing file is a normal false
     * response, not an error.
     */
    private fun exist(
        request: Request,
        callback: (Response) -> Unit
    ){
        var filePath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            filePath  = when {request.params["filePath"] != null ->{
                try{
                    request.params["filePath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named filePath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        val file = File(filePath)

        callback(Response(request.header,file.exists()))
    }

    /**
     * Copies assetPath from the app's assets to destPath on disk. Both params are required, and
     * assetPath is checked first.
     */
    private fun copyAssetsResource(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ){
        var assetPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            assetPath  = when {request.params["assetPath"] != null ->{
                try{
                    request.params["assetPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["assetPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named assetPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }

        var destPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            destPath  = when {request.params["destPath"] != null ->{
                try{
                    request.params["destPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["destPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named destPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }

        // The activity supplies the asset manager context. The response is true once
        // copyFolderFromAssets returns.
        FileUtil.copyFolderFromAssets(activity, assetPath, destPath)
        callback(Response(request.header,true))
    }

    /**
     * Returns the raw bytes of one asset file as the response data.
     */
    private fun readAssetsFile(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ){

        var assetPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            assetPath  = when {request.params["assetPath"] != null ->{
                try{
                    request.params["assetPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["assetPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named assetPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }

        // AssetManager.open throws IOException for a missing asset. That exception propagates out
        // of process, and no response is sent.
        val ims = activity.assets.open(assetPath)
        // The buffer is sized from available() and filled by a single read call before the stream
        // is closed.
        val length = ims.available()
        val buffer = ByteArray(length)
        ims.read(buffer)
        ims.close()
        callback(Response(request.header,buffer))
    }

    /**
     * Takes no params and answers with the path of FileUtil.getAppRootFile.
     */
    private fun getBasicLocalPath(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ){
        val appRootFile = FileUtil.getAppRootFile(activity)
        // The safe call makes the response data null when getAppRootFile returns null, instead of
        // throwing.
        val absolutePath = appRootFile?.path
        callback(Response(request.header,absolutePath))
    }

    /**
     * Opens the system picker for media of the requested top-level types. It replies
     * asynchronously with the local copies of whatever the user picked.
     */
    private fun openGallery(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ){
        // mimeTypes is required and must be a list. A JSON-like list that arrives in another form
        // is rebuilt through Gson as an ArrayList.
        var mimeTypes: ArrayList<String> = arrayListOf()
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            mimeTypes  = when {request.params["mimeTypes"] != null ->{
                try{
                    request.params["mimeTypes"] as ArrayList<String>
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["mimeTypes"]), ArrayList::class.java) as ArrayList<String>
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named mimeTypes!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        // allowMultiple is optional and handled leniently. A missing key leaves it null. A
        // conversion failure prints the stack trace and yields null instead of throwing. Non-map
        // params still raise a RuntimeException here.
        var allowMultiple: Boolean? = null
        if(request.params != null) {
            if (request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            if (request.params.isNotEmpty() && request.params["allowMultiple"] != null) {
                allowMultiple = try {
                    request.params["allowMultiple"] as Boolean
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["allowMultiple"]), Boolean::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
        // The callback is registered before the picker starts, so a result that arrives quickly
        // still finds it. It runs for any result on this code, including a cancelled one. A cancel
        // usually delivers a null intent, and that gives an empty path array.
        activityResultCallbackMap[REQUEST_SYSTEM_GALLERY_CODE] = fun (resultIntent:Intent?){
            var filePaths = getFilePathFromIntent(activity,resultIntent)
            callback(Response(request.header,filePaths))
            activityResultCallbackMap.remove(REQUEST_SYSTEM_GALLERY_CODE)
        }
        val getIntent =  Intent(Intent.ACTION_PICK)
        val mimeType = StringBuilder()
        mimeTypes.forEach {
            if (mimeType.isNotEmpty()) mimeType.append(",")
            mimeType.append(it)
            mimeType.append("/*")
        }
        getIntent.type = if (mimeTypes.size == 1) mimeType.toString() else "*/*"
        if (mimeTypes.size > 1) getIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType.split(",").toTypedArray())
        getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        // The result returns through the host activity's onActivityResult, which must forward it
        // to this service for the callback to fire.
        activity.startActivityForResult(getIntent, REQUEST_SYSTEM_GALLERY_CODE)
    }
    /**
     * Turns a picker result into local file paths by copying each picked URI through
     * FileUtil.copyFileToInternalPath.
     */
    private fun getFilePathFromIntent(activity: Activity, intent: Intent?):Array<String>{
        var filePaths:Array<String> = arrayOf()
        // A single data URI takes priority. When intent.data is set, clipData is ignored and the
        // array has exactly one path.
        if(intent?.data != null){
            if (intent != null) {
                val copyFileToInternalPath =
                    FileUtil.copyFileToInternalPath(activity, intent.data, "temp")
                filePaths = arrayOf(copyFileToInternalPath)
            }
        }else if(intent != null && intent.clipData != null && intent.clipData!!.itemCount > 0) {
            // The array is pre-filled with placeholder strings only because Array needs an initial
            // value. Each slot is overwritten by the loop below.
            filePaths = Array<String>(intent.clipData!!.itemCount) { "" }
            for (i in 0 until intent.clipData!!.itemCount) {
                val item = intent.clipData!!.getItemAt(i)
                val path = FileUtil.copyFileToInternalPath(activity, item.uri, "/temp")
                filePaths[i] = path
            }
        }

        return filePaths
    }
    /**
     * Opens the document picker and, like openGallery, replies later with local copies of the
     * chosen files. It uses the same param rules for mimeTypes and allowMultiple.
     */
    private fun openFilePicker(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ){
        var mimeTypes: ArrayList<String> = arrayListOf()
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            mimeTypes  = when {request.params["mimeTypes"] != null ->{
               try{
                   request.params["mimeTypes"] as ArrayList<String>
               }catch (e:ClassCastException) {
                   Gson().fromJson(Gson().toJson(request.params["mimeTypes"]), ArrayList::class.java) as ArrayList<String>
               }catch (e: Exception) {
                   throw ParamsException(e.message ?: "")
               }
            }else ->{
                throw ParamsException("There is no param named mimeTypes!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        var allowMultiple: Boolean? = null
        if(request.params != null) {
            if (request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            if (request.params.isNotEmpty() && request.params["allowMultiple"] != null) {
                allowMultiple = try {
                    request.params["allowMultiple"] as Boolean
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["allowMultiple"]), Boolean::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
        // Same one-shot callback scheme as the gallery, keyed by REQUEST_SYSTEM_FILE_CODE. It
        // removes itself after replying.
        activityResultCallbackMap[REQUEST_SYSTEM_FILE_CODE] = fun (resultIntent:Intent?){
            var filePaths = getFilePathFromIntent(activity,resultIntent)
            callback(Response(request.header,filePaths))
            activityResultCallbackMap.remove(REQUEST_SYSTEM_FILE_CODE)
        }
        val fileExplorerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        fileExplorerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        fileExplorerIntent.type = "*/*"
        fileExplorerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        val length = mimeTypes.size
        val mimetypes = Array(length) { i -> mimeTypes[i] + "/*" }
        if(mimeTypes.isNotEmpty()){
            fileExplorerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
        }
        activity.startActivityForResult(fileExplorerIntent, REQUEST_SYSTEM_FILE_CODE)
    }

    /**
     * Writes a byte payload to filePath. The payload is nested as params.data.data.
     */
    private fun writeFile(
        request: Request,
        callback: (Response) -> Unit
    ){
        var filePath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            filePath  = when {request.params["filePath"] != null ->{
               try{
                   request.params["filePath"] as String
               }catch (e:ClassCastException) {
                   Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
               }catch (e: Exception) {
                   throw ParamsException(e.message ?: "")
               }
            }else ->{
                throw ParamsException("There is no param named filePath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        // filePath was read successfully above, so params is already known to be a non-empty map.
        // This block can fail only on the data key or its contents.
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            val dataStr  = when {request.params["data"] != null ->{
                try{
                    // The data param must be an object. When it is not already a Map, Gson
                    // re-reads it as a Map.
                    request.params["data"] as Map<*,*>
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["data"]), Map::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named data!")
            }
            }
            val dataMap = dataStr as Map<*,*>
            // Because of type erasure, this cast checks only that the value is an ArrayList. The
            // element type is checked later, when toByteArray unboxes each element as Byte, and an
            // element of any other type fails there with ClassCastException.
            val dataArray = dataMap["data"] as ArrayList<Byte>
            val data = dataArray.toByteArray()

            val file = File(filePath)
            // createNewFile throws IOException if the parent directory does not exist. writeBytes
            // then replaces any existing content completely, so the result is never appended.
            if(!file.exists()){
                file.createNewFile()
            }
            file.writeBytes(data)

            callback(Response(request.header,true))
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }

    }

    /**
     * Zips the file at filePath to zipPath and streams progress events through delegate while it
     * works.
     */
    private fun compressFile(
        request: Request,
        callback: (Response) -> Unit
    ){
        var sourceFilePath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            sourceFilePath = when {request.params["filePath"] != null ->{
                try{
                    request.params["filePath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named filePath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        // zipPath is optional. A missing key, or a value that fails conversion, leaves it null,
        // and a default is then built next to the source.
        var zipPath: String? = null
        if(request.params != null) {
            if (request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            if (request.params.isNotEmpty() && request.params["zipPath"] != null) {
                zipPath = try {
                    request.params["zipPath"] as String
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["zipPath"]), String::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
        if(zipPath == null){
            // The default archive sits in the folder() of the source path, named from fileName()
            // of the source's file name with ".zip" added.
            zipPath = sourceFilePath.folder() + File.separator + fileName(File(sourceFilePath).name) + ".zip"
        }
        // Each progress value from zipFile is multiplied by 100 before it is wrapped in a
        // CompressProgress event keyed by the source path. A reported 0.25, for example, would be
        // sent as 25. The final true response follows only after zipFile returns.
        FileUtil.zipFile(sourceFilePath,zipPath){
            delegate.send(CompressProgress(sourceFilePath, it * 100).toEvent())
        }
        callback(Response(request.header,true))
    }
    /**
     * Extracts the archive at filePath into extractPath. filePath and extractPath are both
     * required, while removeOriginal is optional and lenient.
     */
    private fun uncompressFile(
        request: Request,
        callback: (Response) -> Unit
    ){
        var sourceFilePath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            sourceFilePath  = when {request.params["filePath"] != null ->{
                try{
                    request.params["filePath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["filePath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named filePath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        var extractPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            extractPath  = when {request.params["extractPath"] != null ->{
                try{
                    request.params["extractPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["extractPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named extractPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        // Only a literal true triggers the clearing below. Null, false or a failed conversion all
        // leave the existing contents of extractPath in place.
        var removeOriginal: Boolean? = null
        if(request.params != null) {
            if (request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            if (request.params.isNotEmpty() && request.params["removeOriginal"] != null) {
                removeOriginal = try {
                    request.params["removeOriginal"] as Boolean
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["removeOriginal"]), Boolean::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
        // Clears the extraction target before unzipping
        if(removeOriginal == true){
            val extractDir = File(extractPath)
            if(extractDir.exists()){
                FileUtil.deleteFileOrDir(File(extractPath))
            }
        }
        // Progress values are scaled by 100 and sent as UncompressProgress events keyed by the
        // archive path. The callback runs after unzipFile returns.
        FileUtil.unzipFile(sourceFilePath,extractPath){
            delegate.send(UncompressProgress(sourceFilePath, it * 100).toEvent())
        }
        callback(Response(request.header,true))
    }

    /**
     * Same flow as uncompressFile, but the archive is read from the app's assets through the
     * activity.
     */
    private fun uncompressAssets(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ){
        var assetPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            assetPath  = when {request.params["assetPath"] != null ->{
                try{
                    request.params["assetPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["assetPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named assetPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        var extractPath: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            extractPath  = when {request.params["extractPath"] != null ->{
                try{
                    request.params["extractPath"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["extractPath"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named extractPath!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        var removeOriginal: Boolean? = null
        if(request.params != null) {
            if (request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            if (request.params.isNotEmpty() && request.params["removeOriginal"] != null) {
                removeOriginal = try {
                    request.params["removeOriginal"] as Boolean
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["removeOriginal"]), Boolean::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
        // Clears the extraction target before unzipping
        if(removeOriginal == true){
            val extractDir = File(extractPath)
            if(extractDir.exists()){
                FileUtil.deleteFileOrDir(File(extractPath))
            }
        }
        FileUtil.unzipAssets(activity, assetPath, extractPath) {
            // The progress events here carry assetPath rather than a file path, so listeners can
            // tell asset extraction apart from file extraction.
            delegate.send(UncompressProgress(assetPath, it * 100).toEvent())
        }
        callback(Response(request.header,true))
    }

    /**
     * Runs the pending callback for a known request code with the result intent. resultCode is
     * ignored, so a cancelled pick is answered the same way as a successful one. Codes with no
     * stored callback are ignored, which lets other components share the host's result stream.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(activityResultCallbackMap.containsKey(requestCode)){
            activityResultCallbackMap[requestCode]?.invoke(data)
        }
    }
    /**
     * Lists the direct children of a directory. Each entry becomes a local NativeFile with type
     * "file" or "dir", its absolute path, and its modification time in whole seconds.
     */
    @Throws(ParamsException::class,ProcessException::class)
    private fun listDir(request: Request,callback: (Response) -> Unit
    ){
        data class NativeFile(
            val type: String,
            val path: String,
            val modificationDate: Int
        )

        var path: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            path  = when {request.params["path"] != null ->{
                try{
                    request.params["path"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["path"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named path!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        val dir = File(path)
        // A missing path or a regular file throws ProcessException, and no response is sent.
        if (!dir.exists() || !dir.isDirectory) {
            throw ProcessException("DirPath is not exist or is not a directory!")
        }
        // listFiles can return null on an I/O error. The safe call then passes null as the
        // response data instead of throwing. An empty directory gives an empty list.
        val listFiles = dir.listFiles()
        val fileList = listFiles?.map {
            // Anything that is not a regular file is reported as "dir". lastModified is in
            // milliseconds, and integer division truncates it, so 5432 ms becomes 5. toInt wraps
            // for values above Int.MAX_VALUE seconds.
            NativeFile(if (it.isFile) "file" else "dir", it.absolutePath, (it.lastModified() / 1000).toInt())
        }
        callback(Response(request.header,fileList))
    }
    /**
     * Describes a single path: its type, last name segment, File.length() and modification time in
     * whole seconds. A missing path throws ProcessException("file is not exist").
     */
    @Throws(ParamsException::class,ProcessException::class)
    private fun fileInfo(request: Request,callback: (Response) -> Unit){
        data class FileInfo(
            val type: String,
            val name: String,
            val length: Long,
            val modificationDate: Int
        )

        var path: String = ""
        if(request.params != null && request.params is Map<*, *> && request.params.isNotEmpty()){
            path  = when {request.params["path"] != null ->{
                try{
                    request.params["path"] as String
                }catch (e:ClassCastException) {
                    Gson().fromJson(Gson().toJson(request.params["path"]), String::class.java)
                }catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }else ->{
                throw ParamsException("There is no param named path!")
            }
            }
        }else{
            if (request.params != null && request.params !is Map<*, *>) {
                throw RuntimeException("params is not a obj, can not use this function")
            }
            throw ParamsException(if (request.params == null) "Params is null" else "Params is empty")
        }
        val file = File(path)
        if (!file.exists()) {
            throw ProcessException("file is not exist")
        }
        val fileInfo = FileInfo(if (file.isFile) "file" else "dir", file.name, file.length(),
            (file.lastModified() / 1000).toInt())

        callback(Response(request.header,fileInfo))
    }
}
