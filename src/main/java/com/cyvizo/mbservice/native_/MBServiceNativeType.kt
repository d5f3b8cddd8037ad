/*
 * Registers under the name "native" and builds a new MBServiceNative on each getService call,
 * passing the delegate and the optional reload callback.
 */
package com.cyvizo.mbservice.native_

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceNativeType(
    private val onWebViewReload: (() -> Unit)? = null
) : MBServiceType {
    override val name: String
        get() = "native"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceNative(delegate, onWebViewReload)
    }
}
