package com.cyvizo.mbservice.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/**
 * Collects scan results into the service's deviceList, one entry per address; a newer result for
 * the same address replaces the older one, so name and rssi stay current.
 */
class ScanCallbackImpl(private val service: MBServiceBle) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        addResult(result)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        super.onBatchScanResults(results)
        results.forEach { addResult(it) }
    }

    private fun addResult(result: ScanResult) {
        synchronized(service.deviceList) {
            val index = service.deviceList.indexOfFirst { it.device.address == result.device.address }
            if (index >= 0) service.deviceList[index] = result else service.deviceList.add(result)
        }
    }
}
