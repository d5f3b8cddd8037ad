/*
 * Registers the service name "xwifi"; each getService call returns a new anonymous MBServiceXCS
 * for that delegate, whose iRpc is a WifiRpc built from the activity and the inherited rpcSend.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.WifiRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXWifiType(val activity: FragmentActivity) : MBServiceType {

    override val name = "xwifi"

    override fun getService(delegate: MBResponseDelegate): MBService = object :
        MBServiceXCS(delegate, name) {
        override val iRpc: IRpc = WifiRpc(activity, rpcSend)
    }

}
