/*
 * Validates the text decoded from a QR code and routes the outcome to the caller's callbacks. The
 * text must be JSON carrying string values for uToken, url, sn, id and baseUrl, and sn must equal
 * the device SN from CorrectHelper. On a match with a network, it builds UploadPicData and passes
 * it on through the UI thread. Without a network it shows a rate-limited toast and calls
 * onHasResultFalse. Any other outcome calls onQrCodeErr.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.util.Log
import com.cyvizo.xcs.data.UploadPicData
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.NetworkUtils
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showTopToast
import org.json.JSONObject

/**
 * @title - QrCodeCheckHelper
 * @notes - Check two-dimensional code information
 */

object QrCodeCheckHelper {
    private const val TAG = "QrCodeCheckHelper"
    /**
     * Shared across calls because this is a singleton, so the toast limit applies process-wide.
     */
    private var lastToastTime = 0L

    fun checkQrCodeInfo (
        activity: Activity,
        decodeResult: String,
        onQrCodeErr: () -> Unit = {},
        jumpToTransmitFragment: (UploadPicData) -> Unit,
        onHasResultFalse: () -> Unit = {},
    ) {
        try {
            val jsonObject = JSONObject(decodeResult)
            // get throws when a key is missing, which lands in the catch block. A non-string value
            // such as "id": 5 becomes null through as? and triggers onQrCodeErr.
            val uToken: String? = jsonObject.get("uToken") as? String
            val url: String? = jsonObject.get("url") as? String
            val sn: String? = jsonObject.get("sn") as? String
            val id: String? = jsonObject.get("id") as? String
            val baseUrl: String? = jsonObject.get("baseUrl") as? String
            // Stored before validation, so even rejected text is kept.
            QrCodeScanFragment.QRCodeInfo = decodeResult
            if (uToken == null || url == null || sn == null || id == null || baseUrl == null) {
                onQrCodeErr()
            } else if (CorrectHelper.getDeviceSNCode() != "" && CorrectHelper.getDeviceSNCode() == sn) {
                Log.d(TAG, "pic File ${CorrectHelper.correctBufferFilePath()}")
                Log.d(TAG, "url $url")
                Log.d(TAG, "base $baseUrl")
                if (NetworkUtils.isNetworkConnected(activity)) {
                    val picData = UploadPicData(baseUrl, uToken, CorrectHelper.correctBufferFilePath(), id, url, sn)
                    activity.runOnUiThread {
                        jumpToTransmitFragment.invoke(picData)
                    }
                } else {
                    activity.runOnUiThread {
                        val nowTimestamp = System.currentTimeMillis()
                        // With a toast at time t, a call at t+2000 ms is silent and one at t+3500
                        // ms shows again.
                        if (nowTimestamp - lastToastTime > 3000) {
                            activity.showTopToast(LanguageUtil.getLanguageString("app_v2_2.please_check_network"),
                                ToastType.TYPE_INFO)
                            lastToastTime = nowTimestamp
                        }
                    }
                    // Runs immediately on the calling thread, not inside runOnUiThread.
                    onHasResultFalse()
                }
            } else {
                onQrCodeErr()
            }
        } catch (e: java.lang.Exception) {
            // Logs the exception message; any Exception, such as non-JSON text or a missing key,
            // ends in onQrCodeErr.
            Log.d(TAG, "转换为jsonObject失败：${e.message}")
            onQrCodeErr()
        }
    }
}
