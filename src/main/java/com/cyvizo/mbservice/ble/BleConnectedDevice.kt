/*
 * Holds the name and UUID of one connected device.
 */
package com.cyvizo.mbservice.ble

data class BleConnectedDevice(
    val name: String,
    val uuid: String
)
