/*
 * Dispatches image, path, G-code and bitmap RPC methods to a NativeLib and an XcsCppModule, and
 * replies through IRpcSend. Each branch parses rpcRequest.params as a positional JSON array and
 * converts the request paths it receives to local paths with FilePathHelper. It then runs a native
 * call and replies with a path, a map, a flag or the module's result data. Several branches write
 * their output next to the input with a prefix or suffix, deleting any older file first.
 * appRootPath keeps relative JSON and IR paths inside the app root, and method names with no
 * branch throw NoMatchMethodException. The top-level String helpers split paths on '/' and '.'.
 */
package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.wasm.NativeLib
import com.cyvizo.wasm.SecondCalibData
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs_cpp_module.Result
import com.cyvizo.xcs_cpp_module.XcsCppModule
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/**
 * Returns the text after the last '/', for example "a/b/c.jpg" gives "c.jpg". When there is no
 * '/', lastIndexOf returns -1 and the whole string comes back.
 */
fun String.getFileNameFromPath(): String {
    val index = lastIndexOf("/")
    return substring(index + 1)
}

/**
 * Returns the text before the last '/', without the slash, so "a/b/c.jpg" gives "a/b". With no
 * '/', the index is -1, the range 0 until -1 is empty and the result is "". The path "/x" also
 * gives "".
 */
val String.fileParentPath: String
    get() {
        val index = lastIndexOf("/")
        return substring(0 until index)
    }

/**
 * Returns the text after the last '.', so "c.tar.gz" gives "gz". With no '.' the whole string
 * comes back. A '.' in a directory name also matches, so "a.b/c" gives "b/c".
 */
fun String.getFileSuffix(): String {
    val index = lastIndexOf(".")
    return substring(index + 1)
}

/**
 * Holds one NativeLib and one XcsCppModule that every request on this instance shares. act is used
 * to find the app root directory.
 */
class WasmRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend, private val extMethod:((request: RpcRequest)->Unit)?=null) : IRpc {

    val na = NativeLib()
    val xcsCppModule = XcsCppModule();
    val TAG = "WasmRpc";

    /**
     * A matched branch sends one sendResponse or sendError, returning early after an error.
     * Exceptions from reading params, file I/O or native calls pass up to the caller, except in
     * bitmap_BytesArrayToImg, which catches them.
     */
    override fun handle(rpcRequest: RpcRequest) {
        Log.d(TAG, "handle: "+rpcRequest.method)
        when (rpcRequest.method) {
            "gs002CoincideMeasure"-> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var urlName = params.get(0).asString
                // The reply echoes only urlName. The gs002AutoFocusSync result is logged and is
                // not returned.
                var result = xcsCppModule.gs002AutoFocusSync(urlName)
                Log.d("Wa smRpc", "gs002CoincideMeasure: "+result)
                rpcSend.sendResponse(rpcRequest, mapOf(Pair("urlName",urlName)))
            }
            // 文件路径清理
            "process_path"-> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString
                val gapDis = params.get(1).asFloat
                // The input file holds path SVG JSON. Its full text goes to PreprocessPathSync
                // with gapDis.
                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val cppFile = File(filePath);
                val pathSvgJson = cppFile.readText();
                val result = xcsCppModule.PreprocessPathSync(pathSvgJson, gapDis)
                // Every call writes to the same process/process_path.tmp under the app root,
                // replacing the previous output.
                val tempFilePath = FileUtil.getAppRootFile(act).toString()+ "/process/process_path.tmp";
                Log.d(TAG, "process_path: "+result)
                FileUtil.createFile(tempFilePath);
                // Passing false opens the file in overwrite mode. The writer is closed before the
                // stream so its buffered UTF-8 text is flushed into the file.
                val fileOS = FileOutputStream(File(tempFilePath), false);
                val opsw = OutputStreamWriter(fileOS, StandardCharsets.UTF_8);
                // When data is null or has no svgResult, Kotlin's nullable toString writes the
                // text "null".
                opsw.write(result.data?.get("svgResult").toString())
                opsw.close();
                fileOS.close();
                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToServicePath(tempFilePath))

            }
            "correct_gs002"->{
                // The params are [srcImage, dstImage, json], all request paths. The reply is
                // dstImagePath in web form whatever result code the module returns.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var srcImagePath = params.get(0).asString
                srcImagePath = FilePathHelper.requestPathToLocalPath(srcImagePath)
                var dstImagePath = params.get(1).asString
                dstImagePath = FilePathHelper.requestPathToLocalPath(dstImagePath)

                //json文件路径
                var jsonPath = params.get(2).asString
                jsonPath = FilePathHelper.requestPathToLocalPath(jsonPath)

                val result = xcsCppModule.GS002CorrectImageSync(srcImagePath, dstImagePath, jsonPath);
                Log.d(TAG, "correct_gs002: "+result)
                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(dstImagePath))

            }
            "measurement_gs002" ->{
                // The params are [image, globalIRData, GX, GY]. The reply is the measureResultJson
                // entry, or null when result.data is null.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var srcImagePath = params.get(0).asString
                srcImagePath = FilePathHelper.requestPathToLocalPath(srcImagePath);

                var globalIRData = params.get(1).asString
                globalIRData = FilePathHelper.requestPathToLocalPath(globalIRData);

                val GX = params.get(2).asFloat
                val GY = params.get(3).asFloat


                val result = xcsCppModule.GS002MeasureOneSpotSync(srcImagePath, globalIRData, GX, GY);
                val resultJson = result.data?.get("measureResultJson");
                Log.d(TAG, "measurement_gs002: "+result);
                rpcSend.sendResponse(rpcRequest, resultJson);

            }
            "estimatedTime"->{
                // The params are [gCodePath, type, typeVersion, mbdFileName, optional
                // motionVersion].
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var gCodePath = params.get(0).asString
                gCodePath = FilePathHelper.requestPathToLocalPath(gCodePath);

                var type = params.get(1).asInt;
                var typeVersion = params.get(2).asInt;

                var mbdFileName = params.get(3).asString;
                // An empty mbdFileName is passed on unchanged instead of being mapped to a local
                // path.
                if(null != mbdFileName && mbdFileName?.length != 0) {
                    mbdFileName = FilePathHelper.requestPathToLocalPath(mbdFileName);
                }

                // motionVersion stays 0 when the array has only four elements.
                var motionVersion = 0;
                if(params.size() >= 5){
                    motionVersion = params.get(4).asInt;
                }

                val result = xcsCppModule.GCodeTimeEstimateSync(gCodePath, type, typeVersion, mbdFileName, motionVersion);

                Log.d(TAG, "estimatedTime: "+result);
                // A missing time falls back to the Char '0', whose string "0" parses to 0.0. A
                // present value is parsed from its string form, so 12.5 gives 12.5f, and
                // non-numeric text throws NumberFormatException.
                rpcSend.sendResponse(rpcRequest, mapOf(
                    "code" to result.code,
                    "time" to ( result.data?.get("time") ?: '0').toString().toFloat()))
            }
            "correct_M1"->{
                // The params are [filePath, pointStr, thickness]. The decoded bitmap goes to
                // na.correctM1, and a null result answers with sendError code 1000.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString
                var pointStr = params.get(1).asString
                var thickness = params.get(2).asFloat
                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val oldBitmap = BitmapFactory.decodeFile(filePath);
                val correctBitmap = na.correctM1(oldBitmap, pointStr, thickness)
                if (null == correctBitmap) {
                    rpcSend.sendError(rpcRequest, 1000, "correct error")
                } else {
                    val fileName = filePath.getFileNameFromPath();
                    // The output keeps the file name with a correct_P2_ prefix in the same folder,
                    // so /x/img.jpg becomes /x/correct_P2_img.jpg.
                    val newFilePath = filePath.fileParentPath+ "/correct_P2_"+fileName;
                    val file = File(newFilePath);
                    // Any older file is removed and recreated, then filled with a JPEG at quality
                    // 80.
                    if(file.exists()){
                        file.delete()
                    }
                    file.createNewFile();
                    val out = FileOutputStream(file);
                    correctBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                    out.close();
                    // Both bitmaps are recycled only after compress has written the file, because
                    // compress reads their pixels.
                    oldBitmap.recycle()
                    correctBitmap.recycle()
                    rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(newFilePath))
                }
            }
            "correct_P2"->{
                // The params are [filePath, jsonPath, thickness, ..., isLocalJson at index 5].
                // jsonPath is relative to the app root and fails with "invalid path" when it
                // resolves outside it.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString
                var jsonPath = params.get(1).asString
                var thickness = params.get(2).asFloat
                val isLocalJson = params.get(5).asBoolean;
                val rootJsonPath = appRootPath(jsonPath)
                if (null == rootJsonPath) {
                    rpcSend.sendError(rpcRequest, 1000, "invalid path")
                    return
                }
                jsonPath = rootJsonPath;
                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val fileName = filePath.getFileNameFromPath();
                val destPath = filePath.fileParentPath+ "/correct_"+fileName;
                val result:Result;
                // isLocalJson chooses the local or the global correction. Both write to correct_
                // plus the file name beside the source.
                if(isLocalJson) {
                    result = xcsCppModule.P2LocalCorrectImageSync(filePath, destPath, jsonPath, thickness);
                } else {
                    result = xcsCppModule.P2GlobalCorrectImageSync(filePath, destPath, jsonPath, thickness);
                }
                Log.d(TAG, "correct_P2: "+result)
                // The reply is the destination path whatever code the module returned.
                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(destPath))
            }
            "correct_p1" -> {
                // 读取图片
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The params are [filePath, pointStr, thickness, scaleX, scaleY]. A null result
                // from na.correctP1 answers with sendError code 1000 and returns.
                var filePath = params.get(0).asString
                var pointStr = params.get(1).asString
                var thickness = params.get(2).asFloat
                var scaleX = params.get(3).asFloat
                var scaleY = params.get(4).asFloat

                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val oldBitmap = BitmapFactory.decodeFile(filePath);
                val correctBitmap = na.correctP1(oldBitmap, pointStr, thickness, scaleX, scaleY);
                if (null == correctBitmap) {
                    rpcSend.sendError(rpcRequest, 1000, "correct error")
                    return
                }
                val fileName = filePath.getFileNameFromPath();
                // The output goes beside the source with a correct_P1_ prefix, replacing any older
                // file, as a JPEG at quality 80.
                val newFilePath = filePath.fileParentPath+ "/correct_P1_"+fileName;
                val file = File(newFilePath);
                if(file.exists()){
                    file.delete()
                }
                file.createNewFile();
                val out = FileOutputStream(file);
                correctBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                oldBitmap.recycle()
                correctBitmap.recycle()
                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(newFilePath))
            }
            "measurement" -> {
                // The params are [filePath, globalIRData, greyIRData, isLocalJson]. Both IR paths
                // are relative to the app root, and if either one leaves the root the request
                // fails before any native work.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString
                var globalIRData = params.get(1).asString
                var greyIRData = params.get(2).asString
                val isLocalJson = params.get(3).asBoolean;
                val rootGreyIRData = appRootPath(greyIRData)
                val rootGlobalIRData = appRootPath(globalIRData)
                if (null == rootGreyIRData || null == rootGlobalIRData) {
                    rpcSend.sendError(rpcRequest, 1000, "invalid path")
                    return
                }
                greyIRData = rootGreyIRData;
                globalIRData = rootGlobalIRData;
                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val result: Result;
                if(isLocalJson) {
                    // The module takes the grey data before the global data, which is the reverse
                    // of their order in params.
                    result = xcsCppModule.P2LocalMeasureOneSpotSync(filePath, greyIRData, globalIRData);
                } else {
                    result = xcsCppModule.P2GlobalMeasureOneSpotSync(filePath, greyIRData, globalIRData);
                }
                Log.d(TAG, "measurement: "+result)
                rpcSend.sendResponse(rpcRequest, result.data?.get("measureResultJson"));
            }
            "genGCodeCancel" -> {
               // Replies true at once. This branch makes no native call.
               rpcSend.sendResponse(rpcRequest, true);
            }
            "genGcodeToPoints" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var gcodeFilePath = params.get(0).asString
                // Points are written to a gcodePoints folder beside the G-code file. An existing
                // folder is passed to deleteAll, and a missing one is created.
                gcodeFilePath = FilePathHelper.requestPathToLocalPath(gcodeFilePath);
                val pointDirPath = gcodeFilePath.fileParentPath+ "/gcodePoints";
                val pointDir = File(pointDirPath);
                if(pointDir.exists()){
                    pointDir.deleteAll()
                } else {
                    pointDir.mkdirs(); //Not exit
                }
                val pointPathPrefix = gcodeFilePath.fileParentPath+ "/gcodePoints" + "/point";
                // Files are written with names starting at the .../gcodePoints/point prefix. The
                // returned count is sent as fileCount together with the prefix in web form.
                val getFileTotal = na.genGcodeToPoints(gcodeFilePath, pointPathPrefix);
                rpcSend.sendResponse(rpcRequest, mapOf(Pair("pointPathPre", FilePathHelper.localPathToWebPath(pointPathPrefix)),Pair("fileCount",getFileTotal)))
            }
            "genGCode" -> {
                // The params are [in, out, functionType, jsonPath, toolId, optional imagePath].
                // The output file is created before the module runs, and jsonPath is passed on as
                // given.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var gcodeFilePathIn = params.get(0).asString
                gcodeFilePathIn = FilePathHelper.requestPathToLocalPath(gcodeFilePathIn);

                var gcodeFilePathOut = params.get(1).asString
                gcodeFilePathOut = FilePathHelper.requestPathToLocalPath(gcodeFilePathOut);
                FileUtil.createFile(gcodeFilePathOut);


                var functionType = params.get(2).asString;

                var jsonPath = params.get(3).asString;
                var toolId = params.get(4).asInt;

                // imagePath stays empty when the sixth element is missing or is an empty string.
                var imagePath ="";
                if(params.size() >= 6){
                    var imagePathVersion = params.get(5).asString
                    if(imagePathVersion.length > 0){
                        imagePath = FilePathHelper.requestPathToLocalPath(imagePathVersion);
                    }
                }

                val result: Result;
                // functionType picks the generator by exact string match, and any other value
                // falls to genGCodeSync. Only the M1Lite path uses toolId and imagePath.
                if(functionType == "M1LiteGenGCodeSync") {
                    result = xcsCppModule.M1LiteGenGCodeSync(toolId, gcodeFilePathIn, gcodeFilePathOut, jsonPath, imagePath);
                } else if(functionType == "inkJetGCodeSync") {
                    result = xcsCppModule.inkJetGCodeSync(gcodeFilePathIn, gcodeFilePathOut, jsonPath);
                } else {
                    result = xcsCppModule.genGCodeSync(gcodeFilePathIn, gcodeFilePathOut, jsonPath);
                }
                rpcSend.sendResponse(rpcRequest, mapOf(Pair("code", result.code), Pair("gcode", FilePathHelper.localPathToWebPath(gcodeFilePathOut))))
            }
            "svgToPngSync" -> {
                // The params are [svg, ..., ..., png] with the PNG path at index 3. The scale
                // given to the module is fixed at 1.0f, and the reply is the raw result data.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var svgFilename = params.get(0).asString;
                svgFilename = FilePathHelper.requestPathToLocalPath(svgFilename);
                val param_1 = params.get(1).asFloat;
                val param_2 = params.get(2).asFloat;

                var pngFilename = params.get(3).asString;
                pngFilename = FilePathHelper.requestPathToLocalPath(pngFilename);
                val result = xcsCppModule.svgToPngSync(svgFilename, 1.0f, pngFilename);
                Log.d(TAG, "svgToPngSync: "+result)
                rpcSend.sendResponse(rpcRequest, result.data);
            }
            "svgJsonToPng" -> {
                // The params are [svgJsonFile, pngFile]. It renders at scale 1.0f and replies with
                // the module's result data.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var svgJsonFile = params.get(0).asString;
                svgJsonFile = FilePathHelper.requestPathToLocalPath(svgJsonFile);

                var pngFilename = params.get(1).asString;
                pngFilename = FilePathHelper.requestPathToLocalPath(pngFilename);
                val result = xcsCppModule.svgsJsonToPngSync(svgJsonFile, 1.0f, pngFilename);
                Log.d(TAG, "svgJsonToPng: "+result)
                rpcSend.sendResponse(rpcRequest, result.data);
            }
            "calcuProcTime_file" -> {
                // Replies with whatever na.calcuProcTimeFile returns for the local file.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString

                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);

                var gsInfo = na.calcuProcTimeFile(filePath)

                rpcSend.sendResponse(rpcRequest, gsInfo)
            }
            "inkJetMdb" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var picFolderPath = params.get(0).asString;
                picFolderPath = FilePathHelper.requestPathToLocalPath(picFolderPath);
                var mdbFolderPath = params.get(1).asString;
                mdbFolderPath = FilePathHelper.requestPathToLocalPath(mdbFolderPath);
                val jsonParam = params.get(2).asString;

                // The mdb folder is cleared, then deleted and recreated, so the module writes into
                // an empty folder. File.delete removes a folder only when it is empty.
                FileHelper.clearDirectory(File(mdbFolderPath))

                val outPutFile = File(mdbFolderPath)
                if(outPutFile.exists()) {
                    outPutFile.delete()
                }
                outPutFile.mkdirs();

                val result = xcsCppModule.inkJetMbdSync(picFolderPath, mdbFolderPath, jsonParam)
                Log.d(TAG, "inkJetMdb: "+result)
                // On code 0 the reply is the mbd entry of the data, otherwise an empty string.
                rpcSend.sendResponse(rpcRequest, if (result.code==0){result.data?.get("mbd")} else{""});
            }
            "checkBreakPointCreate" -> {
                // The params are [jsonPath, outputPath]. The reply is true only for result code 0.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var jsonPath = params.get(0).asString;
                jsonPath = FilePathHelper.requestPathToLocalPath(jsonPath);
                var outputPath = params.get(1).asString;
                outputPath = FilePathHelper.requestPathToLocalPath(outputPath);

                val result = xcsCppModule.checkBreakPointCreate(jsonPath, outputPath)
                Log.d(TAG, "checkBreakPointCreate: "+result)
                rpcSend.sendResponse(rpcRequest, if (result.code==0){true} else{false});
            }
            "sliceImage" -> {
                // 裁剪工具
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The params are [sliceWidth, input, output, outputFileIndex]. The reply is the
                // fixed string "Success" once na.sliceImage returns.
                var sliceWidth = params.get(0).asInt;
                var inputFilePath = params.get(1).asString;
                inputFilePath = FilePathHelper.requestPathToLocalPath(inputFilePath);
                var outputFilePath = params.get(2).asString;
                outputFilePath = FilePathHelper.requestPathToLocalPath(outputFilePath);

                var outputFileIndex = params.get(3).asString;

                na.sliceImage(sliceWidth, inputFilePath, outputFilePath, outputFileIndex);
                rpcSend.sendResponse(rpcRequest, "Success");
            }
            "bitmap_resize" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString;
                var srcWidth = params.get(1).asFloat;
                var srcHeight = params.get(2).asFloat;
                var dstWidth = params.get(3).asFloat;
                var dstHeight = params.get(4).asFloat;
                // The params are [file, srcW, srcH, dstW, dstH]. A missing file replies with "".
                // Otherwise the whole file is read into memory.
                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val cppFile = File(filePath);
                if (!cppFile.exists()) {
                    rpcSend.sendResponse(rpcRequest, "")
                    return
                }
                val ips = cppFile.inputStream()
                val cppData = ips.readBytes()
                ips.close()
                // The result is written to the input path plus _resize and is returned as a local
                // path, not in web form.
                var destFilePath = filePath + "_resize";
                na.bitmapResize(cppData, srcWidth, srcHeight, dstWidth, dstHeight, destFilePath)
                rpcSend.sendResponse(rpcRequest, destFilePath)
            }
            "bitmap_calDataWithMode" -> {
                // threhold
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The params are [algorithm, file, width, height, threshold]. There is no
                // existence check, so a missing file throws from inputStream. The output goes to
                // the input path plus _cal.
                var algorithm = params.get(0).asString;
                var filePath = params.get(1).asString;
                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val width = params.get(2).asInt;
                val height = params.get(3).asInt;
                val threshold = params.get(4).asInt;
                val ips = (File(filePath)).inputStream()
                val cppData = ips.readBytes()
                ips.close()
                var destFilePath = filePath + "_cal";
                na.calDataWithMode(algorithm, cppData, width, height, threshold, destFilePath);
                rpcSend.sendResponse(rpcRequest, destFilePath)
            }
            "bitmap_BytesArrayToImg" -> {
                // The params are [outPath, rawInput, width, height]. The input must hold 4 bytes
                // per pixel for ARGB_8888, so 100x50 needs 20000 bytes.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString;
                var inputFilePath = params.get(1).asString;
                val width = params.get(2).asInt;
                val height = params.get(3).asInt;

                inputFilePath = FilePathHelper.requestPathToLocalPath(inputFilePath);
                var newFilePath = FilePathHelper.requestPathToLocalPath(filePath);
                try {
                    val fis = FileInputStream(inputFilePath);
                    var cppData = ByteArray(width * height * 4);

                    // If this single read returns fewer than width*height*4 bytes, it counts as
                    // short input. The EOFException is caught below and the reply becomes "".
                    val readSize = fis.read(cppData);
                    fis.close();
                    if (readSize < cppData.size) {
                        throw EOFException("short input");
                    }

                    var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    val buffer: Buffer = ByteBuffer.wrap(cppData);
                    bitmap.copyPixelsFromBuffer(buffer);

                    val newFile = File(newFilePath);
                    if(newFile.exists()){
                        newFile.delete();
                    }
                    // Missing parent folders are created so that createNewFile can succeed.
                    val parentDir = newFile.getParentFile();
                    if(null != parentDir)
                    {
                        if(!parentDir.exists())
                        {
                            parentDir.mkdirs();
                        }
                    }
                    newFile.createNewFile();
                    val out = FileOutputStream(newFile);
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 80, out);
                    out.flush();
                    out.close();
                    bitmap?.recycle();
                } catch (e: Exception) {
                    Log.d(TAG,"Bitmap_fileToImg error ${e}");
                    rpcSend.sendResponse(rpcRequest, "")
                    return
                }

                // On success the reply is filePath exactly as the caller sent it, not the local
                // path.
                rpcSend.sendResponse(rpcRequest, filePath)
            }
            "bitmap_grayDataToImg" -> {
                // The params are [filePath, width, height, maskFile]. filePath.png is deleted and
                // recreated empty before the native call, and that local path is returned whatever
                // the call does.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString;
                filePath = FilePathHelper.requestPathToLocalPath(filePath);
                val width = params.get(1).asInt;
                val height = params.get(2).asInt;
                var maskFile = FilePathHelper.requestHttpPathToLocalPath(params.get(3).asString);
                var destFilePath = filePath + ".png";
                val file = File(destFilePath);
                if(file.exists()){
                    file.delete()
                }
                file.createNewFile();
                na.bitmapGrayDataToImg(filePath, width, height, destFilePath, maskFile);
                rpcSend.sendResponse(rpcRequest, destFilePath)
            }
            "bitmap_dataToGray" -> {
                // The params are [filePath, maskFile]. The whole file is read and handed to
                // bitmapToGray with its length, and true replies with the filePath_back path while
                // false replies "".
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var filePath = params.get(0).asString;
                var maskFile = params.get(1).asString;
                filePath = FilePathHelper.requestHttpPathToLocalPath(filePath);
                val bitmapFile = File(filePath);
                if (!bitmapFile.exists()) {
                    rpcSend.sendResponse(rpcRequest, "")
                    return
                }
                val cppOs = bitmapFile.inputStream()
                val cppData = cppOs.readBytes()
                cppOs.close()
                var destFilePath = filePath + "_back";
                val re = na.bitmapToGray(cppData, cppData.size, destFilePath, FilePathHelper.requestHttpPathToLocalPath(maskFile))
                rpcSend.sendResponse(rpcRequest, if(re){destFilePath} else {""})
            }
            "apply_second_calib"->{
                //参数位置与顺序
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The params are [filePath, pointStr]. decodeFile returns null for a missing or
                // undecodable file, and that answers with sendError code 1000.
                var filePath = params.get(0).asString
                var localFilePath = FilePathHelper.requestPathToLocalPath(filePath)
                var pointStr = params.get(1).asString

                val bitmap: Bitmap? = BitmapFactory .decodeFile(localFilePath)
                if (null == bitmap){
                    rpcSend.sendError(rpcRequest, 1000, "文件路径出错")
                    return;
                }

                val srcWidth = bitmap.width;
                val srcHeight = bitmap.height;
                // Returns a new bitmap and a point string. The bitmap is saved as a JPEG at
                // quality 100 to correct_ plus the file name beside the source, replacing any
                // older file.
                val secondCalibData:SecondCalibData = na.applySecondCalib(bitmap,srcWidth,srcHeight,pointStr)
                val fileName = localFilePath.getFileNameFromPath();
                val newFilePath = localFilePath.fileParentPath+ "/correct_"+fileName;
                var file = File(newFilePath)
                if(file.exists()){
                    file.delete()
                }
                file.createNewFile()
                val out = FileOutputStream(file)
                secondCalibData.bitmap.compress(Bitmap.CompressFormat.JPEG, 100,out)
                out.flush()
                out.close()
                // The reply is a JSON string rather than a map, in the form {"newFilePath": web
                // path, "points": point string}.
                val  jsonMap = HashMap<String,String>()
                var webNewFilePath = FilePathHelper.localPathToWebPath(newFilePath);
                jsonMap.put("newFilePath",webNewFilePath);
                jsonMap.put("points",secondCalibData.point)
                val gson =  Gson()
                rpcSend.sendResponse(rpcRequest, gson.toJson(jsonMap).toString())
            }

            else -> {
                // A method name with no branch throws instead of replying.
                throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
            }
        }
    }

    /**
     * Joins relativePath onto the app root and returns the joined string only when its canonical
     * form is the root itself or lies inside it. For root /r, "a/b.json" gives "/r/a/b.json" while
     * "../x" gives null. Adding the separator stops /r2 from matching /r. canonicalFile can throw
     * IOException.
     */
    private fun appRootPath(relativePath: String): String? {
        val rootPath = FileUtil.getAppRootPth(act).toString()
        val path = rootPath + "/" + relativePath
        val root = File(rootPath).canonicalFile
        val target = File(path).canonicalFile
        return if (target == root || target.path.startsWith(root.path + File.separator)) path else null
    }

    companion object{
        /**
         * Companion versions of the String extension helpers, with the same rules: no separator
         * returns the whole input.
         */
        fun getFileNameFromPath(filePath:String):String{
            val fileNameIndex = filePath.lastIndexOf("/")
            val fileName = filePath.substring(fileNameIndex + 1);
            return fileName;
        }

        fun getFileSuffix(filePath:String):String{
            val suffixIndex = filePath.lastIndexOf(".")
            val suffix = filePath.substring(suffixIndex + 1);
            return suffix;
        }
    }

}
