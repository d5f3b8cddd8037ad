/*
 * Registers the service name "custom_things"; each getService call returns a new anonymous
 * MBServiceXCS for that delegate, whose iRpc is a C10sRpc built from the activity and the
 * inherited rpcSend.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.C10sRpc
import com.cyvizo.xlink.core.IRpc

class MbServiceC10sType(val activity: FragmentActivity) : MBServiceType {

    override val name = "custom_things"

    override fun getService(delegate: MBResponseDelegate): MBService = object :
        MBServiceXCS(delegate, name) {
        override val iRpc: IRpc = C10sRpc(activity, rpcSend)
    }

}
