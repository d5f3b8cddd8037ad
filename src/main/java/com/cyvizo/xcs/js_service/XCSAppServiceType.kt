/*
 * Registers XCSAppService under the service name "app", building a new instance bound to the given
 * delegate on each getService call.
 */
package com.cyvizo.xcs.js_service

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class XCSAppServiceType : MBServiceType {
    override val name: String = "app"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return XCSAppService(delegate)
    }
}
