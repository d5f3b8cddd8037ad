package com.cyvizo.xcs

import android.app.Activity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.rpc.SystemRpc

class MBServiceOSType(val activity: Activity) : MBServiceType {

    private val name = "os"


    override fun getName(): String {
        return name
    }

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc = SystemRpc(activity, rpcSend)

            override fun getIRpc(): IRpc? {
                return iRpc
            }
        }
    }

}
