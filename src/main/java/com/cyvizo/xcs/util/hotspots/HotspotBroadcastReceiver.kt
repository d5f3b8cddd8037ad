/*
 * Turns Wi-Fi scan-completion broadcasts into a JSON list of hotspots and hands it to callbacks
 * that a listener supplies. On SCAN_RESULTS_AVAILABLE_ACTION it notifies the listener and reads
 * the scan results. It keeps one HotspotInfo per trimmed, non-blank SSID and serializes the list
 * once. It then keeps asking the listener for callbacks until one comes back null, and finally
 * clears the scanning flag. setWifiUtilsListener must be called before broadcasts arrive, or
 * results are ignored.
 */
package com.cyvizo.xcs.util.hotspots

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.util.Log
import com.google.gson.Gson

class HotspotBroadcastReceiver : BroadcastReceiver() {
    private var wifiUtilsListener: WifiUtilsListener? = null
    fun setWifiUtilsListener(wifiUtilsListener: WifiUtilsListener) {
        this.wifiUtilsListener = wifiUtilsListener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // 检查Wi-Fi扫描是否完成
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == intent.action) {
            // With no listener there is nowhere to deliver results, so the broadcast is dropped
            // and setScanning is not called.
            if (wifiUtilsListener == null) {
                return
            }
            wifiUtilsListener?.hasReceiveWifiList()
            // 获取扫描结果
            val scanResults = wifiManager.scanResults
            val list = handleScanResults(scanResults)
            val gsonStr: String = gson.toJson(list)
            Log.d(TAG, "HotspotBroadcastReceiver onReceive  $gsonStr")
            // 反复取回调并通知结果，直到不再返回回调
            var callback: HotspotUtil.HotspotResultCallback?
            do {
                // Each pass asks the listener for another callback, and the loop stops at the
                // first null. Every callback returned before that null gets the same JSON string.
                callback = wifiUtilsListener!!.getHotSpotResultCallback()
                callback?.onResult(gsonStr)
            } while (callback != null)
            Log.d(TAG, "=================扫描结束=======================")
            // 重置扫描状态
            wifiUtilsListener?.setScanning(false)
        }
    }

    interface WifiUtilsListener {
        fun hasReceiveWifiList()
        fun startWifiScan(): Boolean
        fun setScanning(state: Boolean)
        fun getHotSpotResultCallback(): HotspotUtil.HotspotResultCallback?
    }

    // 处理扫描结果
    private fun handleScanResults(scanResults: List<ScanResult>): List<HotspotInfo> {
        val list: MutableList<HotspotInfo> = ArrayList()
        val ssidList: MutableSet<String> = HashSet()
        for (result in scanResults) {
            // Duplicates are detected on the trimmed SSID, so the first result seen for a name
            // wins. For example, "Home" at -40 followed by "Home " at -70 keeps the -40 entry.
            if (!ssidList.contains(result.SSID.trim { it <= ' ' })) {
                if (result.SSID.trim { it <= ' ' }.isEmpty()) {
                    continue
                }
                list.add(
                    HotspotInfo(
                        result.SSID,
                        isEncrypted(result),
                        result.level
                    )
                )
                ssidList.add(result.SSID.trim { it <= ' ' })
            }
        }
        return list
    }

    private fun isEncrypted(scanResult: ScanResult): Boolean {
        // A null capabilities string is treated as an open network.
        val capabilities = scanResult.capabilities ?: return false
        return capabilities.contains("PSK")  // WPA/WPA2 个人
            || capabilities.contains("WEP")  // WEP
            || capabilities.contains("EAP")  // WPA/WPA2 企业
            || capabilities.contains("OWE")  // 增强型开放网络
            || capabilities.contains("SAE");  // WPA3
    }

    companion object {
        private val TAG: String = HotspotBroadcastReceiver::class.java.simpleName
        private val gson = Gson()
    }
}
