/*
 * Names the service type "bluetooth" and builds its service objects from a response delegate.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceBleType: MBServiceType {

    override val name = "bluetooth"


    /**
     * Each call creates a new MBServiceBle, so two calls never share one instance.
     */
    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceBle(delegate)
    }
}
