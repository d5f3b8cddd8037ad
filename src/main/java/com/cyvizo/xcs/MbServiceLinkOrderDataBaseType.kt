/*
 * Registers the service name "order_database"; each getService call returns a new anonymous
 * MBServiceXCS for that delegate, whose iRpc is a ShopOrderRpc built from the activity and
 * rpcSend.
 */
package com.cyvizo.xcs

import android.app.Activity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.ShopOrderRpc
import com.cyvizo.xlink.core.IRpc

class MbServiceLinkOrderDataBaseType(val activity: Activity) : MBServiceType {

    override val name = "order_database"

    override fun getService(delegate: MBResponseDelegate): MBService = object :
        MBServiceXCS(delegate, name) {
        override val iRpc: IRpc = ShopOrderRpc(activity,rpcSend)
    }

}
