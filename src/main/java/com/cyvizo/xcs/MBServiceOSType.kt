/*
 * Service type named os. Each getService call returns a new MBServiceXCS whose SystemRpc is bound
 * to the activity and to that service's rpcSend for replies.
 */
package com.cyvizo.xcs

import android.app.Activity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.rpc.SystemRpc

class MBServiceOSType(val activity: Activity) : MBServiceType {

    override val name = "os"



    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            override val iRpc: IRpc = SystemRpc(activity, rpcSend)

        }
    }

}
