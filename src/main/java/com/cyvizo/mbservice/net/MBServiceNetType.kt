/*
 * Registers this service under the name "net", which matches the service's event source name, and
 * builds a new MBServiceNet for each delegate given.
 */
package com.cyvizo.mbservice.net

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceNetType : MBServiceType {
    override val name: String
        get() = "net"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceNet(delegate)
    }
}
