/*
 * Identifies one service only by its UUID string.
 */
package com.cyvizo.mbservice.ble

data class BleService(val uuid: String)
