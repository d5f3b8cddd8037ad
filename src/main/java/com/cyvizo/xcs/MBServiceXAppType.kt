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

    private val name = "xapp"

    override fun getName(): String = name

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc = AppRpc(
                activity,
                rpcSend,
                notifyCurrentWebPathChange,
                reloadWebView,
                startLocalService
            )

            override fun getIRpc(): IRpc? {
                return iRpc
            }

        }
    }
}
