/*
 * Registers the service under the name "wifi"; each getService call builds a new MBServiceWifi
 * with the delegate it is given.
 */
package com.cyvizo.mbservice.wifi

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceWifiType : MBServiceType {

    override val name: String = "wifi"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceWifi(delegate)
    }
}
