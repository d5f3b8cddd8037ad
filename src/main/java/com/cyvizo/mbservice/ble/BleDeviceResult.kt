/*
 * Holds a found device's name, UUID and RSSI signal strength.
 */
package com.cyvizo.mbservice.ble

data class BleDeviceResult(
        val name: String,
        val uuid: String,
        val rssi: Int
    )
