/*
 * Handles the "wifi" bridge service by routing each request by its header method name to
 * WiFiSettingHelper or HotspotUtil. Every reply goes through the callback and echoes the request
 * header. Status queries and the settings page answer at once. Scans and connects answer later,
 * from callbacks that HotspotUtil fires. HotspotUtil.getInstance(activity) provides the scan flag
 * and connect queue that these calls share. An unknown method throws instead of replying.
 */
package com.cyvizo.mbservice.wifi

import android.app.Activity
import android.net.Network
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.WiFiSettingHelper
import com.cyvizo.mbservice.wifi.hotspots.HotspotConnectRequest
import com.cyvizo.mbservice.wifi.hotspots.HotspotUtil

class MBServiceWifi(override val delegate: MBResponseDelegate) : MBService {
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.header.method) {
            "getConnectedWifiInfo" -> {
                val connectedWifiInfo = WiFiSettingHelper.getConnectedWifiInfo(activity)
                callback(Response(request.header,connectedWifiInfo))
            }
            "openWifiSettingPage" -> {
                WiFiSettingHelper.openWiFiSettings(activity)
                // Replies right after launching the settings screen, with no data and without
                // waiting for the user to return.
                callback(Response(request.header))
            }
            "getWifiList" -> {
                getWifiList(activity,request,callback)
            }
            "checkWifiEnable" -> {
                val result = WiFiSettingHelper.checkWifiEnable(activity)
                callback(Response(request.header,result))
            }
            "isWifiConnected" -> {
                val isConnected = WiFiSettingHelper.isWifiConnected(activity)
                callback(Response(request.header,isConnected))
            }
            "dispose" -> {
                // Tears down HotspotUtil state through disposeAll and replies with the header
                // alone.
                HotspotUtil.getInstance(activity).disposeAll()
                callback(Response(request.header))
            }
            "connectWifi" -> {
                connectWifi(activity,request,callback)
            }
            "checkVpnEnable" -> {
                val vpnEnable = WiFiSettingHelper.checkVpnEnable()
                callback(Response(request.header, vpnEnable))
            }
            else -> {
                // No callback is invoked here, so the caller that catches this exception is
                // responsible for answering the request.
                throw NoMatchMethodException(request.header.service,request.header.method)
            }
        }
    }

    /**
     * Each call registers its own result callback before any scan check, so several getWifiList
     * requests that arrive during one scan all receive the JSON from that same scan when
     * HotspotBroadcastReceiver delivers it.
     */
    private fun getWifiList(activity: Activity, request: Request, callback: (Response) -> Unit){
        val hotspotUtil = HotspotUtil.getInstance(activity)
        hotspotUtil.addHotspotResultCallback(object : HotspotUtil.HotspotResultCallback{
            override fun onResult(data: String) {
                callback(Response(request.header,data))
            }
        })
        // A scan is already running, so starting another is skipped; the callback just added still
        // gets that scan's result.
        if (hotspotUtil.isScanning){
            return
        }
        hotspotUtil.startScan()
    }

    /**
     * Both params are read first, so a missing or invalid ssid or passphrase throws before
     * anything is queued. The reply is true on onConnectSuccess and false on onConnectFail.
     */
    private fun connectWifi(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // 获取连接参数
        val ssid = getStringParam(request, "ssid")
        val passphrase = getStringParam(request, "passphrase")
        val hotspotUtil = HotspotUtil.getInstance(activity)
        // Read before queueing: adding a request marks the queue busy.
        val isIdle = hotspotUtil.isConnectRequestFinish()
        hotspotUtil.addHotspotConnectRequest(HotspotConnectRequest(ssid,passphrase,object :
            HotspotUtil.HotspotConnectCallback{
            override fun onConnectSuccess(network: Network) {
                callback(Response(request.header,true))
            }

            override fun onConnectFail() {
                callback(Response(request.header,false))
            }

        }))
        // The request is always queued; connectHotspot is only called here when no earlier
        // request was still waiting, otherwise the network callback starts it in turn.
        if (isIdle){
            hotspotUtil.connectHotspot(ssid, passphrase)
        }
    }

    // Reads a required string param from the request's object params; non-string values are converted through Gson
    private fun getStringParam(request: Request, paramName: String): String {
        // Params must be a non-empty map; a null params, a non-map value or an empty map throws
        // before the key is looked up.
        val params = request.params ?: throw ParamsException("Params is null")
        if (params !is Map<*, *>) {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        if (params.isEmpty()) {
            throw ParamsException("Params is empty")
        }
        return try {
            // A String value is returned as is; a value of another type falls into the Gson
            // round-trip below, which serializes it and parses that JSON back as a String.
            params[paramName] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(params[paramName])
            Gson().fromJson(json, String::class.java)
        } catch (e: Exception) {
            // Any other failure is rethrown as ParamsException carrying the original message, or
            // an empty message if it had none.
            throw ParamsException(e.message ?: "")
        }
    }


}
