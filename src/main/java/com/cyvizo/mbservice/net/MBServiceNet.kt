/*
 * Exposes UDP and TCP networking to a middleware bridge. process sends each request, by method
 * name, to a handler that reads typed parameters through getParam, calls DeviceDiscovery and
 * answers through the callback. Data that arrives from sends and listeners is pushed later, on its
 * own, as UDPReceive or TCPReceive events through the delegate. The two port sets record the
 * active listeners so that dispose can stop every one of them.
 */
package com.cyvizo.mbservice.net

import android.app.Activity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xlink.core.util.NetWorkUtil
import com.cyvizo.xlink.devicediscovery.DeviceDiscovery
import org.json.JSONObject

class MBServiceNet constructor(override val delegate: MBResponseDelegate) : MBService {

    private val serviceName = "net"
    private val version = "1.0.0"

    /**
     * One instance is shared by every handler, so stop calls reach the same object that started
     * the listeners.
     */
    private val deviceDiscovery = DeviceDiscovery()

    /**
     * Holds the ports whose listeners were started through this service; being sets, repeated
     * listen calls on one port count once, and stopAllListeners reads them.
     */
    private val udpListenPorts = mutableSetOf<Int>()
    private val tcpListenPorts = mutableSetOf<Int>()

    @Throws(NoMatchMethodException::class)
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Every matched branch returns, so reaching the throw below means the method name is
        // unknown.
        when (request.method) {
            "sendUdpData" ->{
                sendUdpData(activity,request,callback)
                return
            }
            "listenUdp" ->{
                listenUdp(request,callback)
                return
            }
            "stopListenUdp" ->{
                stopListenUdp(request,callback)
                return
            }
            "sendTcpData" ->{
                sendTcpData(request,callback)
                return
            }
            "listenTcp" ->{
                listenTcp(request,callback)
                return
            }
            "stopListenTcp" ->{
                stopListenTcp(request,callback)
                return
            }
            "getLocalIp" ->{ callback(Response(request.header,NetWorkUtil.getIpAddress(activity))) ;return  }
            "getVersion" -> { callback(Response(request.header,version));return}
             "dispose" -> { stopAllListeners(); callback(Response(request.header,true));return}

        }
        throw NoMatchMethodException(request.header.service, request.header.method)
    }

    // Reads a named parameter from the request's params map, converting it through Gson when its type doesn't match.
    private inline fun <reified T : Any> Request.getParam(name: String): T {
        val map = params ?: throw ParamsException("Params is null")
        if (map !is Map<*, *>) {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        if (map.isEmpty()) {
            throw ParamsException("Params is empty")
        }
        return try {
            // A missing name yields null, and casting null to the non-null T throws
            // NullPointerException, which becomes ParamsException; a value of another type goes to
            // the Gson branch instead.
            map[name] as T
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $name!")
        } catch (e: ClassCastException) {
            // Round-trips the value through JSON so a compatible shape still converts, for example
            // a numeric port that was not stored as Int is parsed into an Int.
            val json = Gson().toJson(map[name])
            Gson().fromJson(json, T::class.javaObjectType)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
    }

    private fun sendUdpData(activity: Activity, request: Request, callback: (Response) -> Unit){
        val ip = request.getParam<String>("ip")
        val port = request.getParam<Int>("port")
        val json = JSONObject()
        json.put("ip",NetWorkUtil.getIpAddress(activity))
        json.put("port",port)
        // The outgoing payload carries this device's own IP, the target port and a millisecond
        // timestamp as requestId.
        json.put("requestId",System.currentTimeMillis())
        deviceDiscovery.sendUdpData(ip,port,json.toString()){
            // Replies are tagged with the port that was sent to, not a port reported by the
            // replying side.
            delegate.send(MBEvent(serviceName,"UDPReceive",ReceiveData(port,it)))
        }
        // Answers at once; any replies arrive later as events.
        callback(Response(request.header))
    }


    private fun listenUdp(request: Request, callback: (Response) -> Unit){
        val port  = request.getParam<Int>("port")
        udpListenPorts.add(port)
        // The handler's port p comes from the listener, so each event names the port that received
        // the data.
        deviceDiscovery.listenUdp(port,null){p,data->
            delegate.send(MBEvent(serviceName,"UDPReceive",ReceiveData(p,data)))

        }
        callback(Response(request.header))
    }

    private fun stopListenUdp(request: Request, callback: (Response) -> Unit){
        val port  = request.getParam<Int>("port")
        deviceDiscovery.stopListenUdp(port)
        udpListenPorts.remove(port)
        callback(Response(request.header))
    }

    private fun sendTcpData(request: Request, callback: (Response) -> Unit){
        val ip = request.getParam<String>("ip")
        val port = request.getParam<Int>("port")
        val data = request.getParam<String>("data")
        deviceDiscovery.sendTcpData(ip,port,data)

        callback(Response(request.header))
    }

    private fun listenTcp(request: Request, callback: (Response) -> Unit){
        val port  = request.getParam<Int>("port")
        tcpListenPorts.add(port)
        deviceDiscovery.listenTcp(port,null){p,data->
            delegate.send(MBEvent(serviceName,"TCPReceive",ReceiveData(p,data)))
        }
        callback(Response(request.header))
    }

    private fun stopListenTcp(request: Request, callback: (Response) -> Unit){
        val port  = request.getParam<Int>("port")
        deviceDiscovery.stopListenTcp(port)
        tcpListenPorts.remove(port)
        callback(Response(request.header))
    }

    private fun stopAllListeners() {
        // Iterates a copy, then clears the set, so a later dispose has nothing left to stop.
        udpListenPorts.toList().forEach { deviceDiscovery.stopListenUdp(it) }
        udpListenPorts.clear()
        tcpListenPorts.toList().forEach { deviceDiscovery.stopListenTcp(it) }
        tcpListenPorts.clear()
    }

}
