/*
 * Service type registered under the name xconfigWifi. Each getService call builds a new
 * MBServiceXCS for the given delegate, and its BleCommonRpc sends replies through that service's
 * rpcSend.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.BleCommonRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceBluetoothCommonType(var activity: FragmentActivity) : MBServiceType {
    override val name = "xconfigWifi"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate,name) {

            override val iRpc: IRpc = BleCommonRpc(activity,rpcSend)

        }
    }
}
