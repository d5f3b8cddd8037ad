/*
 * Registers the service name "xnet"; each getService call returns a new anonymous MBServiceXCS for
 * that delegate, whose iRpc is a DeviceDiscoveryRpc built from the activity and the inherited
 * rpcSend.
 */
package com.cyvizo.xcs

import android.app.Activity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.devicediscovery.DeviceDiscoveryRpc

class MBServiceXNetType(val activity: Activity) : MBServiceType {

    override val name = "xnet"

    override fun getService(delegate: MBResponseDelegate): MBService = object :
        MBServiceXCS(delegate, name) {
        override val iRpc: IRpc = DeviceDiscoveryRpc(activity,rpcSend)
    }

}
