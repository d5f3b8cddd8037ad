/*
 * Routes RPC requests by method name to one DeviceDiscovery instance, decoding params as a JSON
 * array and answering through rpcSend. The socket methods respond straight away once the work is
 * started; later results, such as UDP replies and data received by listeners, return as callbacks
 * tied to the original request. Unknown method names get methodNotFound.
 */
package com.cyvizo.xlink.devicediscovery

import android.app.Activity

import com.google.gson.JsonArray
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.NetWorkUtil

import org.json.JSONObject

class DeviceDiscoveryRpc(private val act: Activity, private val rpcSend: IRpcSend) : IRpc {

    private val deviceDiscovery = DeviceDiscovery()

    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "getLocalIp" -> rpcSend.sendResponse(rpcRequest, arrayListOf(NetWorkUtil.getIpAddress(act)))
            "sendUdpData" -> {
                // params[0] is the target address and params[1] the port. The payload is a JSON
                // object holding this device's IP, that same port and the current time in
                // milliseconds as requestId.
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val ret = JSONObject()
                ret.put("ip", NetWorkUtil.getIpAddress(act))
                ret.put("port", params[1].asInt)
                ret.put("requestId", System.currentTimeMillis())
                // Each reply that UdpClient receives during its listening window is forwarded as a
                // callback on this request.
                deviceDiscovery.sendUdpData(params[0].asString, params[1].asInt, ret.toString()) { ret ->
                    rpcSend.sendCallback(rpcRequest, ret)
                }
                // Responds before any reply arrives, because the send runs on the shared thread
                // pool.
                rpcSend.sendResponse(rpcRequest, true)
            }
            "sendTcpData" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Reads the address from params[0], the port from params[2] and the payload from
                // params[3]; params[1] is not read here.
                deviceDiscovery.sendTcpData(params[0].asString, params[2].asInt, params[3].asString)
                rpcSend.sendResponse(rpcRequest, true)
            }
            "listenUdp" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Callbacks carry the port and the received data as a two-element list.
                deviceDiscovery.listenUdp(params[0].asInt, null) { port, data ->
                    rpcSend.sendCallback(rpcRequest, arrayListOf(port, data))
                }
                rpcSend.sendResponse(rpcRequest, true)
            }
            "stopListenUdp" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                deviceDiscovery.stopListenUdp(params[0].asInt)
                rpcSend.sendResponse(rpcRequest, true)
            }
            "listenTcp" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Unlike listenUdp, the TCP callback carries only the data string and drops the
                // port.
                deviceDiscovery.listenTcp(params[0].asInt, null) { _, data ->
                    rpcSend.sendCallback(rpcRequest, data)
                }
                rpcSend.sendResponse(rpcRequest, true)
            }
            "stopListenTcp" -> {
                val params: JsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                deviceDiscovery.stopListenTcp(params[0].asInt)
                // This method answers with an empty list rather than true.
                rpcSend.sendResponse(rpcRequest, emptyList)
            }
            "getVersion" -> rpcSend.sendResponse(rpcRequest, arrayListOf(version))
            "dispose" -> rpcSend.sendResponse(rpcRequest, true)
            else -> rpcSend.methodNotFound(rpcRequest)
        }
    }

    companion object {
        /**
         * Shared zero-length list used as the stopListenTcp response.
         */
        val emptyList = ArrayList<String>(0)
        const val version = "1.0.0"
    }

}
