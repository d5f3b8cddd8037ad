/*
 * Exposes permission and location checks to the RPC caller, with act as the Android context. The
 * two open-page methods start a settings screen and reply true at once, without waiting for the
 * user to come back. The two query methods reply with whatever PermissionUtil returns. Unmatched
 * methods go to extMethod, or get no reply when it is null.
 */
package com.cyvizo.xlink.core.rpc

import android.app.Activity
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.PermissionUtil

class PermissionRpc(
    private val act: Activity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "openAppPermissionPage" -> {
                PermissionUtil.openAppDetailPage(act)
                rpcSend.sendResponse(rpcRequest,true)
            }
            "openLocationPage" -> {
                PermissionUtil.openGpsSettings(act)
                rpcSend.sendResponse(rpcRequest,true)
            }
            "isLocationOpen" -> {
                val gpsStatus = PermissionUtil.getGpsStatus(act)
                rpcSend.sendResponse(rpcRequest,gpsStatus)

            }
            "isGrantedLocationPermission" -> {
                val locationPermission = PermissionUtil.isLocationPermission(act)
                rpcSend.sendResponse(rpcRequest,locationPermission)
            }
            else -> {
                extMethod?.invoke(rpcRequest)
            }
        }
    }


}
