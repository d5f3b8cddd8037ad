package com.cyvizo.mbservice.ble

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response

/**
 * Answers a startAdvertising request once the advertiser reports: an empty Response on success, a
 * ProcessException with the error code on failure.
 */
class StartAdvertiseCallback(
    private val callback: (Response) -> Unit,
    private val request: Request
) : AdvertiseCallback() {

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        callback(Response(request.header))
    }

    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        callback(Response(request.header, null, ProcessException("Start advertising failed, error code: $errorCode")))
    }
}
