/*
 * Registers XImageService under the service name "image", building a new instance bound to the
 * given delegate on each getService call.
 */
package com.cyvizo.xcs.js_service

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class XImageServiceType : MBServiceType {
    override val name: String = "image"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return XImageService(delegate)
    }
}
