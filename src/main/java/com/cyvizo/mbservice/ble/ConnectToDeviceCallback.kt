package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xble.common.ConnectionCallback

/**
 * Answers a connectToDevice request with the first connection change for [deviceUuid]: an empty
 * Response once connected, a ProcessException when the attempt ends unconnected.
 */
class ConnectToDeviceCallback(
    private val callback: (Response) -> Unit,
    private val request: Request,
    private val service: MBServiceBle,
    private val deviceUuid: String
) : ConnectionCallback {

    override fun onConnectionChange(deviceAddress: String, isSuccess: Boolean, isConnected: Boolean, newState: Int) {
        service.connectionCallback.callbacks.remove(deviceUuid, this)
        if (isConnected) {
            callback(Response(request.header))
        } else {
            callback(Response(request.header, null, ProcessException("Connect to device $deviceUuid failed!")))
        }
    }
}
