/*
 * Turns the system broadcast that scan results are available into a JSON list of unique, named
 * hotspots. It hands that same JSON to every pending result callback the listener returns. It then
 * clears the listener's scanning flag. The receiver does nothing until setWifiUtilsListener has
 * been called, and it ignores every other broadcast action.
 */
package com.cyvizo.mbservice.wifi.hotspots

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.util.Log
import com.google.gson.Gson

class HotspotBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = HotspotBroadcastReceiver::class.java.simpleName
        private val gson = Gson()
    }


    /**
     * The listener supplies the pending callbacks one at a time and owns the scanning state that
     * onReceive clears.
     */
    interface WifiUtilsListener {
        fun hasReceiveWifiList();
        fun startWifiScan(): Boolean;
        fun setScanning(isScanning: Boolean);
        fun getHotSpotResultCallback(): HotspotUtil.HotspotResultCallback?;
    }

    private var wifiUtilsListener: WifiUtilsListener? = null

    fun setWifiUtilsListener(wifiUtilsListener: WifiUtilsListener) {
        this.wifiUtilsListener = wifiUtilsListener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val mWifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val action = intent.action
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == action && wifiUtilsListener != null) {
            wifiUtilsListener!!.hasReceiveWifiList();
            val scanResults = mWifiManager.scanResults
            val hotspotResults = handleScanResults(scanResults)
            val data = gson.toJson(hotspotResults)
            Log.d(TAG, "HotspotBroadcastReceiver onReceive  $data")
            // Keeps asking the listener for a callback and delivers the same data to each one,
            // stopping at the first null; the loop only ends once the listener returns null.
            do {
                val hotSpotResultCallback = wifiUtilsListener!!.getHotSpotResultCallback()
                if (hotSpotResultCallback != null) {
                    hotSpotResultCallback.onResult(data)
                }
            }while (hotSpotResultCallback!= null)
            Log.d(TAG, "=================扫描结束=======================")
            // The flag is cleared only after every callback has been served, so getWifiList
            // requests made during delivery still see a scan in progress.
            if (wifiUtilsListener != null) {
                wifiUtilsListener!!.setScanning(false)
            }
        }
    }



    /**
     * Deduplicates by trimmed SSID, keeping the first occurrence with its untrimmed SSID and its
     * level, and drops blank SSIDs. For example, scan entries "Home" at -40, " Home" at -70 and "
     * " yield one entry: Home, -40.
     */
    private fun handleScanResults(results: List<ScanResult>): List<HotspotInfo> {
        val hotspotResults = mutableListOf<HotspotInfo>()
        val scanBssids: MutableSet<String?> = HashSet()
        for (i in results.indices) {
            val ssidTrimmed: String = results[i].SSID.trim { it <= ' ' }
            if (!scanBssids.contains(ssidTrimmed) && ssidTrimmed.isNotEmpty()) {
                val isEncryption = isEncrypted(results[i])
                hotspotResults.add(
                    HotspotInfo(
                        results[i].SSID,
                        isEncryption,
                        results[i].level
                    )
                )
                scanBssids.add(ssidTrimmed)
            }
        }
        return hotspotResults
    }


    private fun isEncrypted(result: ScanResult): Boolean {
        // A null capabilities string counts as open. Otherwise any listed security marker anywhere
        // in the string marks the hotspot as needing a password.
        val capabilities = result.capabilities ?: return false
        return (capabilities.contains("PSK") //wpa/wpa2
                || capabilities.contains("WEP") //wep
                || capabilities.contains("EAP") //wpa enterprise
                || capabilities.contains("OWE") //enhanced open
                || capabilities.contains("SAE")) //wpa3
    }
}
