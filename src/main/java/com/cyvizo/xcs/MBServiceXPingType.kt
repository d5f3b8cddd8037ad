/*
 * Registers the service name "xping"; each getService call returns a new anonymous MBServiceXCS
 * whose iRpc is a PingRpc built from the activity and the inherited rpcSend.
 */
package com.cyvizo.xcs

import android.app.Activity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.rpc.PingRpc

class MBServiceXPingType(val activity: Activity) : MBServiceType {

    override val name = "xping"

    override fun getService(delegate: MBResponseDelegate): MBService = object : MBServiceXCS(delegate, name) {
        override val iRpc: IRpc = PingRpc(activity, rpcSend)
    }

}
