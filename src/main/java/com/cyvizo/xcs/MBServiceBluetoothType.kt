package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.BleRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceBluetoothType(var activity: FragmentActivity): MBServiceType {

    private val name = "xbluetooth"

    override fun getName(): String = name

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate,name) {

            private val iRpc:IRpc?=BleRpc(activity,rpcSend)

            override fun getIRpc(): IRpc? {
                return iRpc
            }

        }
    }
}
