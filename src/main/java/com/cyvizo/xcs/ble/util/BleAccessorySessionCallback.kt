package com.cyvizo.xcs.ble.util

/**
 * Results of a BleAccessoryUpgradeSession: connecting, firmware transfer and raw commands.
 */
interface BleAccessorySessionCallback {
    fun onConnectSuccess()

    fun onConnectFail()

    /** The user left connecting (cancelScan while connecting). */
    fun onExitConnect()

    /** Transfer progress in percent, 0 to 100. */
    fun onFileTransferProcess(progress: Float)

    fun onFileTransferFail()

    fun onFileTransferSuccess()

    /** The device's reply frame to a command sent with executeCommand. */
    fun onExecuteCmdResult(result: ByteArray)

    fun onReconnectSuccess()

    fun onReconnectFail()

    fun onConnectStatusChanged(connected: Boolean)
}
