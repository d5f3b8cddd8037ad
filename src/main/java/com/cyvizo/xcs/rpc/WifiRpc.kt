/*
 * Answers RPC requests by method name for Wi-Fi status, the connected SSID, the settings page,
 * scan results and hotspot connection, always replying through rpcSend with the original request.
 * Status and settings cases reply at once. Scan and connect register callbacks with the
 * HotspotUtil singleton, fetched from act on each use, and reply only when those callbacks fire.
 * Method names not listed go to extMethod when it is given; otherwise NoMatchMethodException is
 * thrown.
 */
package com.cyvizo.xcs.rpc

import android.net.Network
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.util.WiFiUtil
import com.cyvizo.xcs.util.hotspots.HotspotConnectRequest
import com.cyvizo.xcs.util.hotspots.HotspotUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.NetUtil

/**
 * extMethod is an optional fallback that receives every request whose method matches none of the
 * cases below.
 */
class WifiRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "isWifiOpen" -> {
                // connect starts as "Wi-Fi is enabled" and is then narrowed by the local IP
                // address, so enabled-but-unassigned counts as false.
                var connect = WiFiUtil.checkWifiIsEnable(act)
                if (connect) {
                    //没有获取到有效ip时会拿到loopback地址
                    val hostAddress = NetUtil.getLocalIPAddress().hostAddress
                    connect = "127.0.0.1" != hostAddress
                    //169.254开头的是链路本地地址，说明没有真正分配到ip
                    if (connect && !TextUtils.isEmpty(hostAddress))
                        connect = !hostAddress!!.startsWith("169.254")
                }
                rpcSend.sendResponse(rpcRequest, connect)
            }
            "isWifiTurnOn" -> {
                // Unlike isWifiOpen, this only reports whether Wi-Fi is switched on, with no
                // address check.
                val result = WiFiUtil.checkWifiIsEnable(act)//此方法确定wifi是否打开
                rpcSend.sendResponse(rpcRequest, result)
            }
            "getWifiList" -> {
                // Each time HotspotUtil reports, the scan data string is sent back unchanged as
                // the response.
                val hotspotResultCallback: HotspotUtil.HotspotResultCallback =
                    object : HotspotUtil.HotspotResultCallback {

                        override fun onResult(data: String) {
                            rpcSend.sendResponse(rpcRequest, data)
                        }
                    }
                // While a scan runs, the callback is only queued, so this request shares that
                // scan's result. When idle, the callback is queued before startScan so it is
                // registered before the scan can report.
                if (HotspotUtil.getInstance(act).isScanning) {
                    Log.d(
                        "WifiRpc",
                        "=================正在扫描中，加入队列=======================" +
                                rpcRequest.id + " Thread:" + Thread.currentThread().id
                    )
                    //正在扫描中，等待当前扫描结束后返回结果
                    HotspotUtil.getInstance(act).addHotspotResultCallback(hotspotResultCallback)
                } else {
                    Log.d(
                        "WifiRpc",
                        "=================队列空闲=======================" +
                                rpcRequest.id + " Thread:" + Thread.currentThread().id
                    )
                    HotspotUtil.getInstance(act).addHotspotResultCallback(hotspotResultCallback)
                    HotspotUtil.getInstance(act).startScan()
                }
            }
            "getWifiName" -> {
                // The reply is sent from the lambda once the permission-aware lookup delivers the
                // SSID, so it may arrive later than this call returns.
                WiFiUtil.getConnectWifiSsidWithPermission(act) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }
            "openWifiPage" -> {//打开wifi设置页面
                WiFiUtil.openWiFiSettings(act)
                // Replies true as soon as the settings screen is launched, whatever the user does
                // there.
                rpcSend.sendResponse(rpcRequest, true)
            }
            "connectWifi" -> {//连接wifi
                val hotspotConnectCallback: HotspotUtil.HotspotConnectCallback =
                    object : HotspotUtil.HotspotConnectCallback {
                        override fun onConnectSuccess(network: Network) {
                            // Success is reported as -1 and failure as 0; the parse error path
                            // below also answers 0.
                            rpcSend.sendResponse(rpcRequest, -1)
                            Log.d(
                                "WifiRpc",
                                "=======onConnectSuccess========rpcRequest.id: " + rpcRequest.id + " connect result: " + true
                            )
                        }

                        override fun onConnectFail() {
                            rpcSend.sendResponse(rpcRequest, 0)
                            Log.d(
                                "WifiRpc",
                                "=======onConnectFail========rpcRequest.id: " + rpcRequest.id + " connect result: " + false
                            )
                        }
                    }
                // params must be a JSON array of [ssid, password], for example ["Home","pw123"]. A
                // missing element or a non-string value throws, answers 0 and returns without
                // queuing anything.
                val params =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val ssid: String
                val password: String
                try {
                    ssid = params[0].asString
                    password = params[1].asString
                } catch (e: Exception) {
                    Log.d("wifiRpc", "wifi连接信息解析失败")
                    rpcSend.sendResponse(rpcRequest, 0)
                    return
                }
                //无论是否能够直接执行完成，都需要直接加入队列
                if (HotspotUtil.getInstance(act)
                        .isConnectRequestFinish
                ) { //直接执行当前请求
                    // In both branches the request, carrying its callback, is added to the queue.
                    // Only when no earlier connect request is unfinished is connectHotspot also
                    // started here.
                    val hotspotConnectRequest = HotspotConnectRequest(
                        ssid, password, hotspotConnectCallback
                    )
                    HotspotUtil.getInstance(act).addHotspotConnectRequest(hotspotConnectRequest)
                    // The returned value is only logged; the RPC reply comes later through
                    // hotspotConnectCallback.
                    val result = HotspotUtil.getInstance(act).connectHotspot(ssid, password)
                    Log.d(
                        "WifiRpc",
                        "=======连接请求队列没有执行的请求 开始扫描========rpcRequest.id: " + rpcRequest.id + " scan result:" + result
                    )
                } else { //加入队列等待
                    val hotspotConnectRequest = HotspotConnectRequest(
                        ssid, password, hotspotConnectCallback
                    )
                    HotspotUtil.getInstance(act).addHotspotConnectRequest(hotspotConnectRequest)
                }
            }
            else -> {
                // Unknown methods either go to the fallback or fail loudly, so a missing case
                // never passes silently.
                if (extMethod != null) extMethod.invoke(rpcRequest) else throw NoMatchMethodException(
                    rpcRequest.service,
                    rpcRequest.method
                )
            }
        }

    }
}
