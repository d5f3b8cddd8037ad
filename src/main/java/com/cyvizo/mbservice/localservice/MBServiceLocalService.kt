package com.cyvizo.mbservice.localservice

import android.app.Activity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.localservice.server.LiveService
import com.cyvizo.mbservice.localservice.server.ServerManager

class MBServiceLocalService(override val delegate: MBResponseDelegate) : MBService {

    private var serverManager: ServerManager? = null

    private var isServiceUseful = false

    @Throws(NoMatchMethodException::class)
    override fun process(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        when(request.header.method) {
            "initService" -> {
                initService(activity, request, callback)
            }
            "isServiceUseful" -> {
                isServiceUseful(request, callback)
            }
            "stopService" -> {
                stopService(request, callback)
            }
            else -> {
                throw NoMatchMethodException(request.header.service, request.header.method)
            }
        }
    }

    private fun isServiceUseful(request: Request, callback: (Response) -> Unit) {
        callback(Response(request.header, isServiceUseful))
    }

    private fun initService(activity: Activity, request: Request, callback: (Response) -> Unit) {
        serverManager?.let {
            it.stopServer()
            it.unRegister()
        }
        serverManager = null
        val manager = ServerManager(activity, LiveService::class.java, callback = {port ->
            callback(Response(request.header, port))
        }, serviceRunning = {running ->
            isServiceUseful = running
        })
        manager.register()
        manager.startServer()
        serverManager = manager
    }

    private fun stopService(request: Request, callback: (Response) -> Unit) {
        serverManager?.let {
            it.stopServer()
            it.unRegister()
        }
        serverManager = null
        callback(Response(request.header))
    }
}
