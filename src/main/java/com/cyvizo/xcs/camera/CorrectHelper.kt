/*
 * Holds the state of one photo-alignment session in a singleton and turns a captured photo into a
 * corrected image. The bind methods copy size, device id, minimum sizes, corner points, serial and
 * file paths out of a positional JsonArray, and every later call reads those shared fields, so a
 * bind has to come first. File paths and persisted size keys are built from extId plus
 * deviceSNCode, so a different device uses different files. doExecuteCorrect sends D1Pro and
 * D1Pro2 to CorrectAlgorithmHelper and other devices to OpenCVHelper, then records the outcome in
 * currentCorrectResult for isSuccessCorrect. QR-code info and a second calibration size are kept
 * through SPUtil.
 */
package com.cyvizo.xcs.camera

import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.AppApplication
import com.cyvizo.xcs.data.model.MaterialModel
import com.cyvizo.xcs.events.EventNames
import com.cyvizo.xcs.events.PhotoAlignment
import com.cyvizo.xcs.events.PhotoAlignmentEnum
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.util.DeviceType
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.GsonGetHelper
import com.cyvizo.xcs.util.ImageUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.removeLocalPath
import com.cyvizo.xcs.util.safeGetParam
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CorrectHelper {
    val TAG: String = CorrectHelper::class.java.simpleName

    /**
     * Preference key shared by the save, read and clear QR-code methods below.
     */
    val LocalQrCodeKey = "LOCAL_QRCODE_KEY"

    /**
     * Target size of the corrected image, set by the bind methods; it is passed to the OpenCV
     * call, compared in isSaveCorrectSize and persisted by saveCorrectSize.
     */
    private var height: Int = 0
    private var width: Int = 0
    /**
     * Device type id compared with DeviceType values to pick the correction branch and the bottom
     * tip; it is also the prefix of every file name and size key.
     */
    var extId: String = ""
        private set
    /**
     * Appended to extId in file names and preference keys, so two machines of the same type keep
     * separate corrected images.
     */
    private var deviceSNCode: String = ""
    /**
     * These minimum sizes reach the algorithm only through getSizeInfo.
     */
    private var minWidth = 0f
    private var minHeight = 0f
    /**
     * Corner points from index 5: left unchanged when that index is absent, set to null when it
     * fails to parse.
     */
    private var poins: Array<FloatArray>? = null


    private var focalLength  = ""
    private var lensPosition  = ""

    private var localMaterialPath = ""
    private var canRecognitionMaterial = true
    /**
     * Stays true unless index 10 of the take-picture parameters says otherwise.
     */
    private var autoMeasurement = true

    /**
     * Camera intrinsic file handed to OpenCVHelper; a null thicknessOffset is sent as 0.0.
     */
    internal var intrinsicPath = ""
    internal var thicknessOffset: Double? = 0.0

    fun isNeedAutoMeasurement() = autoMeasurement

    /**
     * 保存本地二维码信息
     */
    fun saveLocalQrCodeInfo(localQrCodeInfo: String) {
        SensorsTrack.instance.send(EventNames.photoAlignment.value, PhotoAlignment(PhotoAlignmentEnum.saveQRCode.value, "success"))
        SPUtil.getInstance(AppApplication.context).save(LocalQrCodeKey, localQrCodeInfo)
    }

    /**
     * 获取本地保存的二维码信息
     */
    fun getLocalQrCodeInfo(): String? {
        return SPUtil.getInstance(AppApplication.context).getString(LocalQrCodeKey, "")
    }

    /**
     * 判断本地是否有保存二维码信息
     */
    fun hasLocalQrCodeInfo(): Boolean {
        // Null and empty are treated alike, so a stored empty string counts as having no QR info.
        return TextUtils.isEmpty(getLocalQrCodeInfo()).not()
    }

    /**
     * 获取本地保存的SN
     */
    fun getLocalSN(): String? {
        // A failure, such as text JSONObject cannot parse or a missing sn key, gives an empty
        // string; an sn that is present but not a string gives null.
        return kotlin.runCatching {
            val currentJson = JSONObject(getLocalQrCodeInfo() ?: "")
            currentJson.get("sn") as? String
        }.getOrElse { "" }
    }

    /**
     * 清理本地二维码信息
     */
    fun clearLocalQrCodeInfo() {
        SPUtil.getInstance(AppApplication.context).deleteKey(LocalQrCodeKey)
    }

    /**
     * Reads take-picture parameters by position: 0 width, 1 height, 2 extId, 3 and 4 minimum width
     * and height, 5 points, 6 serial, then optional values up to 12. Index 6 is read in every
     * case, so the array needs at least seven entries; higher indices fall back to an empty
     * string, true or 0.0 when absent.
     */
    fun bindTakePictureData(params: JsonArray) {
        width = params.get(0).asInt
        height = params.get(1).asInt
        extId = params.get(2).asString
        minWidth = params.get(3).asFloat
        minHeight = params.get(4).asFloat
        // Points arrive as a nested JSON array and are parsed into an array of float arrays; a
        // parse failure clears any earlier points instead of keeping them.
        if (params.size() > 5) {
            val pointsJson = params.get(5).asJsonArray.toString()
            val pointsInfoResult = kotlin.runCatching {
                Gson().fromJson<Array<FloatArray>>(pointsJson, object : TypeToken<Array<FloatArray>>() {}.type)
            }
            if (pointsInfoResult.isSuccess) {
                poins = pointsInfoResult.getOrThrow()
            }
            if(pointsInfoResult.exceptionOrNull() != null){
                poins = null
            }
        }
        deviceSNCode  = params[6].asString ?: ""
        if(params.size() > 7){
            focalLength = params[7].asString ?: ""
        }else{
            focalLength = ""
        }
        lensPosition = params.safeGetParam(7)?.asString ?: ""
        // removeLocalPath is applied before storing, so later File calls use these paths as they
        // are.
        localMaterialPath = (params.safeGetParam(8)?.asString ?: "").removeLocalPath()
        canRecognitionMaterial = params.safeGetParam(9)?.asBoolean ?: true
        autoMeasurement = params.safeGetParam(10)?.asBoolean ?: true
        intrinsicPath = (params.safeGetParam(11)?.asString ?: "").removeLocalPath()
        thicknessOffset = params.safeGetParam(12)?.asDouble ?: 0.0
    }

    /**
     * Same leading layout as bindTakePictureData, but index 7 is the intrinsic path and index 8
     * the thickness offset, and correction starts right after. Width, height, extId and minimum
     * sizes are read into locals and stored only after indices 6 to 8 are read, so an exception
     * there leaves them as they were, while points may already be replaced.
     */
    fun bindCorrectPictureData(act: AppCompatActivity, params: JsonArray, callback: (String) -> Unit) {
        val paramWidth = params.get(0).asInt
        val paramHeight = params.get(1).asInt
        val paramExtId = params.get(2).asString
        val paramMinWidth = params.get(3).asFloat
        val paramMinHeight = params.get(4).asFloat
        if (params.size() > 5) {
            val pointsJson = params.get(5).asJsonArray.toString()
            val pointsInfoResult = kotlin.runCatching {
                Gson().fromJson<Array<FloatArray>>(pointsJson, object : TypeToken<Array<FloatArray>>() {}.type)
            }
            if (pointsInfoResult.isSuccess) {
                poins = pointsInfoResult.getOrThrow()
                Log.d("points", "${poins?.size}")
            }
            if(pointsInfoResult.exceptionOrNull() != null){
                poins = null
                Log.d("points", "points :failure")
            }
        }

        deviceSNCode  = (params[6].asString ?: "")
        intrinsicPath = if(params.size() > 7){
            params.get(7).asString
        }else{
            ""
        }
        thicknessOffset = params.safeGetParam(8)?.asDouble ?: 0.0
        width = paramWidth
        height = paramHeight
        extId = paramExtId
        minWidth = paramMinWidth
        minHeight = paramMinHeight
        // Runs with the newly stored fields, so the file paths use the new extId and serial.
        correctPicture(act, callback)
    }

    /**
     * Loads the photo, shows it, then runs the D-series algorithm; the result is recorded before
     * either callback runs, so isSuccessCorrect already reflects it inside the callback.
     */
    private fun doExecuteCorrectForDDevice(lifecycleScope: LifecycleCoroutineScope, photoPath: String, onShowImageCall: (Bitmap?) -> Unit, onCorrectSuccess: (Bitmap) -> Unit, onCorrectError: () -> Unit) {
        Log.e(TAG, "doExecuteCorrectForDDevice is invoke , photoPath is $photoPath")
        lifecycleScope.launch {
            //加载待校正图片
            val bitmap = withContext(Dispatchers.IO) {
                // Both caches are skipped so a file rewritten at the same path is decoded again;
                // submit with a size followed by get() blocks, which is why this runs on the IO
                // dispatcher.
                Glide.with(AppApplication.context!!).asBitmap().load(photoPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).submit(1080, 1440).get()
            }
            // Back on the lifecycle scope's main dispatcher, so the UI callback runs on the main
            // thread.
            onShowImageCall(bitmap)
            //调用接口校正图片
            val correctBitmap = withContext(Dispatchers.IO) {
                CorrectAlgorithmHelper.doImageCorrectForDDevice(bitmap, getSizeInfo())
            }
            if (correctBitmap == null) {
                Log.e(TAG, "D系列校准失败")
                currentCorrectResult = CorrectResultInfo(false, null)
                onCorrectError()
            } else {
                Log.e(TAG, "D系列校准成功")
                currentCorrectResult = CorrectResultInfo(true, correctBitmap)
                onCorrectSuccess(correctBitmap)
            }
        }
    }

    /**
     * 获取当前SN码
     */
    fun getDeviceSNCode() = deviceSNCode

    /**
     * 判断当前是否使用D系列设备
     */
    fun isSuitableDDevice() = extId == DeviceType.D1Pro.value || extId == DeviceType.D1Pro2.value

    /**
     * Bundles the bound sizes for CorrectAlgorithmHelper; before any bind the values are all zero.
     */
    internal fun getSizeInfo() = SizeInfo(width, height, minWidth, minHeight)

    /**
     * D1Pro and D1Pro2 get the baseplate tip, M1Lite and D2 the phone tip, and every other id,
     * including an empty unbound one, the parallel-plane tip.
     */
    fun getCameraBottomTipsRes(): String {
        return when {
            extId == DeviceType.D1Pro.value || extId == DeviceType.D1Pro2.value -> {
                LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate")
            }
            extId == DeviceType.M1Lite.value || extId == DeviceType.D2.value->{
                LanguageUtil.getLanguageString("app_v2_2.ensure_mobile_phone")
            }
            else -> {
                LanguageUtil.getLanguageString("app_v2_2.parallel_plane_concentric")
            }
        }
    }

    /**
     * Null until a correction finishes and again after clearBeforeReTakePhoto; only this object
     * writes it.
     */
    var currentCorrectResult: CorrectResultInfo? = null
        private set

    /**
     * 重新拍摄前清空数据
     */
    fun clearBeforeReTakePhoto() {
        currentCorrectResult = null
    }

    /**
     * For extId "A" and serial "B" this is take-AB.jpeg under native_correct in the app root; the
     * buffer variants are scratch files that saveCorrectBufferFile promotes to these final names.
     */
    fun takePictureFilePath() = "${FileUtil.getAppRootFile(AppApplication.instance)}/native_correct/take-${extId+deviceSNCode}.jpeg"
    fun correctFilePath() = "${FileUtil.getAppRootFile(AppApplication.instance)}/native_correct/correct-${extId+deviceSNCode}.jpeg"
    fun takePictureBufferPath() = "${FileUtil.getAppRootFile(AppApplication.instance)}/native_correct/take-buffer-${extId+deviceSNCode}.jpeg"
    fun correctBufferFilePath() = "${FileUtil.getAppRootFile(AppApplication.instance)}/native_correct/correct-buffer-${extId+deviceSNCode}.jpeg"
    fun correctBufferFullFilePath() = "${FileUtil.getAppRootFile(AppApplication.instance)}/native_correct/correct-buffer-full-${extId+deviceSNCode}.jpeg"

    /**
     * Deletes the previous final take and corrected images first, then renames each buffer file
     * into place; a missing buffer leaves its final file deleted.
     */
    fun saveCorrectBufferFile() {
        deleteSavePic()
        val takePhotoFile = File(takePictureBufferPath())
        val correctPhotoFile = File(correctBufferFilePath())
        if (takePhotoFile.exists()) {
            takePhotoFile.renameTo(File(takePictureFilePath()))
        }
        if (correctPhotoFile.exists()) {
            correctPhotoFile.renameTo(File(correctFilePath()))
        }
    }

    /**
     * Returns the display name of the first material whose Chinese name contains the given text,
     * with thickness removed, plus every matching material. Any name containing 烫印膜 is searched as
     * PU 烫印膜; a null or empty name matches every material that has a Chinese name. With no match
     * the result is an empty name and an empty list.
     */
    fun filterMaterialByName(materialName: String?): Pair<String, List<MaterialModel>> {
        // Matches a thickness such as 3mm or 1.5 mm, so "Plywood 3mm" becomes "Plywood" after the
        // trim at the end.
        val regex = Regex("\\d+(\\.\\d+)?\\s*mm")
        val filterMaterialName = if(materialName?.contains("烫印膜") == true){
            "PU 烫印膜"
        }else{
            materialName ?: ""
        }
        val materialList = getMaterialContent()?.filter { it?.name?.zh?.trim()?.contains(filterMaterialName) ?: false } ?: ArrayList()
        var materialFilterList: List<MaterialModel> = ArrayList()
        val resultName = materialList.let {
            if (it.isNotEmpty()) {
                // The predicate accepts everything, so this is a copy of all matches in file
                // order.
                materialFilterList = it.filter {
                    return@filter true
                }
                val firstMaterial = materialFilterList.first()
                //材料名称中包含厚度，这里将厚度过滤掉
                if (firstMaterial != null) {
                    val firstMaterialZh = firstMaterial.name?.zh ?: ""
                    val firstMaterialEn = firstMaterial.name?.en ?: ""
                    val zhMaterialName = regex.replace(firstMaterialZh, "")
                    val enMaterialName = regex.replace(firstMaterialEn, "")
                    Log.e(TAG, "材料名称为：中文：$zhMaterialName ，英文：$enMaterialName")
                    // The Chinese or English name is chosen by the app's current language.
                    if (LanguageUtil.isLocalLanguageChinese(AppApplication.context!!)) {
                        zhMaterialName
                    } else {
                        enMaterialName
                    }
                } else {
                    ""
                }
            } else {
                ""
            }
        }?.trim() ?: ""
        return Pair(resultName, materialFilterList)
    }

    fun checkNeedRecognizeMaterial(): Boolean {
        return false
    }

    /**
     * The return inside runCatching leaves the function directly with the parsed list; an empty
     * path, a missing file or invalid JSON gives an empty list instead.
     */
    private fun getMaterialContent(): List<MaterialModel>? {
        return kotlin.runCatching {
            val materialJson = File(localMaterialPath).readText()
            val typeList = object : TypeToken<List<MaterialModel>>() {}.type
            return GsonGetHelper.gson.fromJson(materialJson, typeList)
        }.getOrElse {
            ArrayList()
        }
    }

    /**
     * Keys are extId plus serial plus a suffix, so the remembered size belongs to one device;
     * isSaveCorrectSize reads them back.
     */
    fun saveCorrectSize() {
        SPUtil.getInstance(AppApplication.instance).save(extId + deviceSNCode + "_correct_width", width)
        SPUtil.getInstance(AppApplication.instance).save(extId + deviceSNCode + "_correct_height", height)
    }

    /**
     * Stored as one string such as 1920_1080, under a key shared by all devices.
     */
    fun saveSecondCalibrateSize(width: Int, height: Int){
        SPUtil.getInstance(AppApplication.instance).save("second_calibrate_size", "${width}_${height}")
    }


    /**
     * Splits on the underscore, so 1920_1080 gives (1920, 1080); nothing stored gives null, and
     * malformed text makes toInt or the index throw, which also becomes null.
     */
    fun getSecondCalibrateSize(): Pair<Int,Int>?{
        return kotlin.runCatching {
            val size = SPUtil.getInstance(AppApplication.instance).getString("second_calibrate_size", "")
            if(!TextUtils.isEmpty(size)){
                val split = size!!.split("_")
                return Pair<Int,Int>(split[0].toInt(), split[1].toInt())
            }else{
                return null
            }
        }.getOrElse {
            return null
        }
    }

    /**
     * A cached correction is reusable only when the size saved for this device equals the bound
     * size and the corrected file still exists; a size never saved reads as 0.
     */
    private fun isSaveCorrectSize(): Boolean {
        val width = SPUtil.getInstance(AppApplication.instance).getInt(extId + deviceSNCode + "_correct_width", 0)
        val height = SPUtil.getInstance(AppApplication.instance).getInt(extId + deviceSNCode + "_correct_height", 0)
        if (width == this.width && height == this.height && File(correctFilePath()).exists()) {
            return true
        } else {
            return false
        }
    }

    /**
     * Reports a file path through callback, or an empty string on failure. With no take photo it
     * fails at once; a D-series device with a matching cached result reuses the corrected file;
     * otherwise a new correction runs. The D branch writes the returned bitmap itself, while for
     * other devices the algorithm's buffer file is renamed to the final path. The size is saved
     * after the callback, which marks the corrected file as reusable.
     */
    fun correctPicture(act: AppCompatActivity, callback: (String) -> Unit) {
        if (File(takePictureFilePath()).exists().not()) {
            callback("")
        } else if ((CorrectHelper.isSuitableDDevice() && isSaveCorrectSize())) {
            callback(correctFilePath())
        } else {
            doExecuteCorrect(act.lifecycleScope, takePictureFilePath(), false) { success, bitmap ->
                if (success.not()) {
                    callback("")
                } else {
                    if (CorrectHelper.isSuitableDDevice()) {
                        ImageUtil.compressBitmapToFile(bitmap, File(correctFilePath()))
                    } else {
                        val correctPhotoFile = File(correctBufferFilePath())
                        if (correctPhotoFile.exists()) {
                            correctPhotoFile.renameTo(File(correctFilePath()))
                        }
                    }
                    callback(correctFilePath())
                    saveCorrectSize()
                }
            }
        }
    }

    /**
     * D-series results carry the corrected bitmap; other devices always pass null because their
     * output goes to the buffer files. onShowImageCall gets the loaded bitmap on the D path and
     * null on the other.
     */
    fun doExecuteCorrect(
        lifecycleScope: LifecycleCoroutineScope,
        photoPath: String,
        isNeedRecognizeMaterial: Boolean,
        onShowImageCall: (Bitmap?) -> Unit = {},
        resultCall: (Boolean, Bitmap?) -> Unit
    ) {
        if (isSuitableDDevice()) {
            return doExecuteCorrectForDDevice(lifecycleScope, photoPath, onShowImageCall, { correctBitmap ->
                //D系列不考虑识别结果
                resultCall(true, correctBitmap)
            }, {
                //D系列不考虑识别结果
                resultCall(false, null)
            })
        } else {
            return doExecuteCorrectForOtherDevice(lifecycleScope, photoPath, isNeedRecognizeMaterial, onShowImageCall) { complete ->
                resultCall(complete, null)
            }
        }
    }

    private fun doExecuteCorrectForOtherDevice(lifecycleScope: LifecycleCoroutineScope, photoPath: String, isNeedRecognizeMaterial: Boolean, onShowImageCall: (Bitmap?) -> Unit, completeCall: (Boolean) -> Unit) {
        lifecycleScope.launch {
            onShowImageCall(null)
            val correctResult = withContext(Dispatchers.IO) {
                // Maps extId to the algorithm's device code: M1Lite 0, F1 1, D2 2, anything else
                // 3.
                val deviceType = when {
                    extId == DeviceType.M1Lite.value -> {
                        0
                    }
                    extId == DeviceType.F1.value -> {
                        1
                    }
                    extId == DeviceType.D2.value -> {
                        2
                    }
                    else -> {
                        3
                    }
                }

                // Both output files are recreated empty before the call, so the algorithm writes
                // into fresh files at known paths.
                val file = File(correctBufferFilePath())
                if(file.exists()){
                    file.delete()
                }
                file.createNewFile()
                val correctImageBufferPath = file.absolutePath

                val fullPhotoFile = File(correctBufferFullFilePath())
                if(fullPhotoFile.exists()){
                    fullPhotoFile.delete()
                }
                fullPhotoFile.createNewFile()
                val correctFullImageBufferPath = fullPhotoFile.absolutePath

                // Any exception, including poins!! when no points are bound, is logged and turned
                // into null, which counts as failure below.
                kotlin.runCatching {
                    val intrinsicFile =File(this@CorrectHelper.intrinsicPath.removeLocalPath())
                    Log.e(TAG,"intrinsicPath is -> ${this@CorrectHelper.intrinsicPath.removeLocalPath()} , exist is ${intrinsicFile.exists()} , size is ${intrinsicFile.length()}")
                    Log.e(TAG, GsonGetHelper.gson.toJson(poins))
                    OpenCVHelper.correctAndRecognition(AppApplication.context!!, photoPath, width, height, poins!!, correctImageBufferPath, correctFullImageBufferPath, deviceType, false,this@CorrectHelper.intrinsicPath.removeLocalPath(),thicknessOffset ?:0.0)
                }.getOrElse { throwable ->
                    Log.e(TAG, "算法报错了")
                    throwable.printStackTrace()
                    null
                }
            }
            val materialResult = correctResult?.materialRecognitionResult
            Log.e(TAG, "识别算法执行成功，返回结果为：${correctResult} , ${materialResult}")
            // Only a non-null result with code 0 is success; on failure the buffer images are
            // removed so none are later promoted, and any material result is still recorded.
            if (correctResult == null || correctResult.result != 0) {
                deleteSaveBufferPic()
                currentCorrectResult = CorrectResultInfo(false, materialRecognitionResult = correctResult?.materialRecognitionResult)
                completeCall(false)
            } else {
                currentCorrectResult = CorrectResultInfo(true, materialRecognitionResult = correctResult.materialRecognitionResult)
                completeCall(true)
            }
        }
    }

    /**
     * Deletes the final take and corrected images for the current extId and serial.
     */
    private fun deleteSavePic() {
        FileHelper.deleteFile(takePictureFilePath())
        FileHelper.deleteFile(correctFilePath())
    }

    fun deleteSaveBufferPic() {
        FileHelper.deleteFile(takePictureBufferPath())
        FileHelper.deleteFile(correctBufferFilePath())
        FileHelper.deleteFile(correctBufferFullFilePath())
    }

    /**
     * This is true only when the recorded result is a successful one.
     * clearBeforeReTakePhoto resets it.
     */
    fun isSuccessCorrect(): Boolean {
        if (currentCorrectResult?.resultFlag == true) {
            return true
        } else {
            return false
        }
    }
}
