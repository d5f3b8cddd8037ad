package com.cyvizo.xble.common

interface ConnectionCallback {
    /**
     * @param deviceAddress
     * @param isSuccess
     * @param isConnected       是否连接成功
     * @param newState          新的连接状态
     */
    fun onConnectionChange(deviceAddress: String, isSuccess: Boolean, isConnected: Boolean, newState: Int)

    /**
     * 设备连接中
     *
     * @param deviceAddress
     */
    fun onConnecting(deviceAddress: String) {

    }
}
