/*
 * Holds a BLE device's name, identifier string and signal strength as a value type.
 */
package com.cyvizo.xcs.bleCommon

data class BleDevice(val name: String, val uuid: String, val rssi: Int)
