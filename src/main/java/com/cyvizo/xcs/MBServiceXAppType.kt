/*
 * Service type named xapp. Its service wraps an AppRpc that receives the activity, the service's
 * rpcSend, and three host callbacks: one to report the current web path, one to reload the web
 * view, and one to start the local service.
 */
package com.cyvizo.xcs

import androidx.appcompat.app.AppCompatActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.AppRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXAppType(
    val activity: AppCompatActivity,
    val notifyCurrentWebPathChange: (path: String) -> Unit,
    val reloadWebView: () -> Unit,
    val startLocalService: () -> Unit
) :
    MBServiceType {

    override val name = "xapp"


    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            /**
             * A new AppRpc is created for each service, and all of them share the same three
             * callbacks given to this type.
             */
            override val iRpc: IRpc = AppRpc(
                activity,
                rpcSend,
                notifyCurrentWebPathChange,
                reloadWebView,
                startLocalService
            )


        }
    }
}
