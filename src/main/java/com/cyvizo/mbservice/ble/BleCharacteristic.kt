/*
 * Describes one characteristic by its UUID and whether it supports notify and write.
 */
package com.cyvizo.mbservice.ble

data class BleCharacteristic(
        val uuid: String,
        val isSupportNotify: Boolean,
        val isSupportWrite: Boolean
)
