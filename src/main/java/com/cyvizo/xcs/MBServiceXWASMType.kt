/*
 * Registers the service name "xwasm"; each getService call returns a new anonymous MBServiceXCS
 * for that delegate, whose iRpc is a WasmRpc built from the activity and the inherited rpcSend.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.WasmRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXWASMType(val activity: FragmentActivity) : MBServiceType {

    override val name = "xwasm"

    override fun getService(delegate: MBResponseDelegate): MBService = object :
        MBServiceXCS(delegate, name) {
        override val iRpc: IRpc = WasmRpc(activity, rpcSend)
    }

}
