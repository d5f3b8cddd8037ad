/*
 * Exposes the service "xpermission". getService wraps a PermissionRpc in an anonymous
 * MBServiceXCS, and the lambda given to PermissionRpc receives each incoming request. That lambda
 * routes the request by method name to XcsPermissionUtil and answers through the inherited
 * rpcSend.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.rpc.PermissionRpc

class MBServiceXPermissionType(val activity: FragmentActivity) :
    MBServiceType {
    override val name = "xpermission"

    override fun getService(delegate: MBResponseDelegate): MBService = object :
        MBServiceXCS(delegate, name) {
        override val iRpc: IRpc =
            PermissionRpc(activity, rpcSend) {

                // Checks that take a callback answer asynchronously with the granted flag once
                // XcsPermissionUtil reports it; an unlisted method name throws
                // NoMatchMethodException carrying the request's service and method.
                when (it.method) {
                    "grantLocationPermission" -> XcsPermissionUtil.grantLocationPermission(activity) { granted ->
                        rpcSend.sendResponse(it, granted)
                    }
                    "grantCameraPermission" -> XcsPermissionUtil.grantCameraPermission(activity) { granted ->
                        rpcSend.sendResponse(it, granted)
                    }
                    "isGrantedInternetPermission" -> rpcSend.sendResponse(it, true)
                    "isGrantedBluetoothPermission" -> XcsPermissionUtil.isGrantedBluetoothPermission(activity){ granted ->
                        rpcSend.sendResponse(it, granted)
                    }
                    "grantBluetoothPermission" -> XcsPermissionUtil.grantBluetoothPermission(activity) { granted ->
                        rpcSend.sendResponse(it, granted)
                    }
                    else -> throw NoMatchMethodException(it.service, it.method)
                }
            }
    }

}
