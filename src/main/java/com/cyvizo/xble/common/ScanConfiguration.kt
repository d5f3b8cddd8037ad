/*
 * Bundles the callback, filter list and settings handed to a BLE scan, with companion defaults for
 * the filters and settings.
 */
package com.cyvizo.xble.common

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

class ScanConfiguration {
    val callback: ScanCallback
    /** null scans without filters */
    val filters: List<ScanFilter>?
    val settings: ScanSettings

    /**
     * Passing null for filters must be done explicitly; the default is the single match-all
     * filter.
     */
    constructor(
        callback: ScanCallback,
        filters: List<ScanFilter>? = defaultScanFilters(),
        settings: ScanSettings = defaultScanSettings()
    ) {
        this.callback = callback
        this.filters = filters
        this.settings = settings
    }

    companion object {
        fun defaultScanFilters(): List<ScanFilter> {
            // A ScanFilter built with no criteria matches every advertisement, so the default
            // still scans everything.
            val filter = ScanFilter.Builder().build()
            return listOf(filter)
        }

        fun defaultScanSettings(): ScanSettings {
            // Low-latency mode gives the fastest results at the highest battery cost.
            return ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES) // 可能不是很有用
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT) // 可能不是很有用
                .build()
        }
    }
}
