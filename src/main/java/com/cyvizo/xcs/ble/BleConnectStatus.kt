package com.cyvizo.xcs.ble

/**
 * Link state of a BLE device as the sessions track it from the connection callbacks.
 */
enum class BleConnectStatus {
    CONNECTING,
    CONNECT_SUCCESS,
    CONNECT_FAIL,
    DISCONNECTED
}
