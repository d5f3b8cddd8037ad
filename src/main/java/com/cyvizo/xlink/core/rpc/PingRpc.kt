/*
 * Runs pings for the RPC caller and keeps one PingUtil per IP address in pingUtilMap. Because of
 * this, a heartbeat started by pingHeartCheck is later stopped, or has its results ignored,
 * through the same instance. Each method reads the IP from the params array: the second element
 * for isIgnorePingResult, the first for the others. Each reply is a one-element list.
 */
package com.cyvizo.xlink.core.rpc

import android.content.Context
import com.google.gson.JsonArray
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.PingUtil

class PingRpc(
    private val context: Context,
    private val rpcSend: IRpcSend,
    private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null
) :
    IRpc {
    /**
     * An entry is created the first time an IP is seen and is never removed.
     */
    private val pingUtilMap = mutableMapOf<String, PingUtil>()
    /**
     * Creates and caches an instance on first use. It never actually returns null, even though the
     * callers use safe calls.
     */
    private fun getPingUtil(ip: String): PingUtil? {
        return if (pingUtilMap.containsKey(ip)) {
            pingUtilMap[ip]
        } else {
            val pingUtil = PingUtil(context)
            pingUtilMap[ip] = pingUtil
            pingUtil
        }
    }

    override fun handle(rpcRequest: RpcRequest) {

        when (rpcRequest.method) {
            "pingOnceCheck" -> {
                val params =
                    InstructionParse.gson.fromJson<JsonArray>(rpcRequest.params, JsonArray::class.java).toList()
                val ip = params[0].asString
                val pingUtil = getPingUtil(ip)
                val pingOutput = pingUtil?.pingOnceCheck(ip)
                // A ping counts as successful when its output text contains the IP string. A null
                // output puts null in the reply instead of false.
                val isPingSuccess = pingOutput?.contains(ip)
                rpcSend.sendResponse(rpcRequest, arrayListOf(isPingSuccess))
            }
            "pingHeartCheck" -> {
                //心跳ping
                val params =
                    InstructionParse.gson.fromJson<JsonArray>(rpcRequest.params, JsonArray::class.java).toList()
                val ip = params[0].asString
                val pingUtil = getPingUtil(ip)
                // Only failures are reported: each fail pushes the IP to the caller through
                // sendCallback, which can arrive after the reply below.
                pingUtil?.pingHeartCheck(ip, object : PingUtil.PintCallback {
                    override fun success() {
                    }

                    override fun fail() {
                        println("ping fail")
                        rpcSend.sendCallback(rpcRequest, arrayListOf(ip))
                    }
                })
                // The reply is true right away, before any heartbeat result exists.
                rpcSend.sendResponse(rpcRequest, arrayListOf(true))
            }
            "pingHeartStop" -> {
                //停止心跳
                val params =
                    InstructionParse.gson.fromJson<JsonArray>(rpcRequest.params, JsonArray::class.java).toList()
                val ip = params[0].asString
                val pingUtil = getPingUtil(ip)
                pingUtil?.stopHeartCheck()
                rpcSend.sendResponse(rpcRequest, arrayListOf(true))
            }
            "isIgnorePingResult" -> {
                //是否忽略ping结果
                val params =
                    InstructionParse.gson.fromJson<JsonArray>(rpcRequest.params, JsonArray::class.java).toList()
                val isIgnore = params[0].asBoolean
                val ip = params[1].asString
                val pingUtil = getPingUtil(ip)
                // Affects only the instance for this IP; other addresses keep their own setting.
                pingUtil?.setIgnorePingResult(isIgnore)
                rpcSend.sendResponse(rpcRequest, arrayListOf(true))
            }
            else -> {
                extMethod?.invoke(rpcRequest)
            }
        }
    }
}
