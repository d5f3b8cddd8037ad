package com.cyvizo.mbservice.ble

import com.cyvizo.xble.common.ConnectionCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns every connection change into an event ("connected" or "didLoseConnect") and passes it on
 * to the callback waiting for that address, if any, which answers its request.
 */
class ConnectionCallbackImpl(private val service: MBServiceBle) : ConnectionCallback {

    /**
     * Pending connect or disconnect requests by device address; each removes itself once answered.
     */
    val callbacks = ConcurrentHashMap<String, ConnectionCallback>()

    override fun onConnectionChange(deviceAddress: String, isSuccess: Boolean, isConnected: Boolean, newState: Int) {
        if (isConnected) {
            service.delegate.send(BleConnectedEvent(deviceAddress).toEvent())
        } else {
            service.delegate.send(BleDisconnectEvent(deviceAddress).toEvent())
        }
        callbacks[deviceAddress]?.onConnectionChange(deviceAddress, isSuccess, isConnected, newState)
    }

    override fun onConnecting(deviceAddress: String) {
        callbacks[deviceAddress]?.onConnecting(deviceAddress)
    }
}
