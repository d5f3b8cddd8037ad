package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xble.common.ConnectionCallback

/**
 * Answers a disconnectDevice request with an empty Response once [deviceUuid] is reported
 * disconnected; a change that leaves it connected keeps the request waiting.
 */
class DisconnectDeviceCallback(
    private val callback: (Response) -> Unit,
    private val request: Request,
    private val service: MBServiceBle,
    private val deviceUuid: String
) : ConnectionCallback {

    override fun onConnectionChange(deviceAddress: String, isSuccess: Boolean, isConnected: Boolean, newState: Int) {
        if (isConnected) return
        service.connectionCallback.callbacks.remove(deviceUuid, this)
        callback(Response(request.header))
    }
}
