package com.cyvizo.mbservice.localservice.server

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

class LiveService : Service() {
    private var mServer: Server? = null
    private var webPort = 12321
    private val handler = Handler(Looper.getMainLooper())


    override fun onBind(intent: Intent): IBinder {
        // Probe ports upward from webPort off the main thread, then start on the first free one
        Thread(Runnable {
            while (webPort < Int.MAX_VALUE) {
                if (isPortAvailable(webPort)) {
                    handler.post { startWebServer(webPort) }
                    break
                } else {
                    webPort++
                }
            }
        }).start()
        return LiveBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }

    private fun startServer() {
        if (mServer != null) {
            mServer!!.startup()
        }
    }

    override fun onDestroy() {
        if (mServer != null) {
            mServer!!.shutdown()
        }
    }

    override fun onCreate() {

    }

    private fun isPortAvailable(port: Int): Boolean {
        try {
            val ip = InetAddress.getLocalHost()
            val s = Socket(ip, port)
            println("本机已经使用了端口：$port")
            s.close()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return true
    }

    private fun startWebServer(port: Int) {
        mServer = AndServer.webServer(this)
            .port(port)
            .timeout(10, TimeUnit.SECONDS)
            .listener(object : Server.ServerListener {
                override fun onStarted() {
                    try {
                        ServerManager.onServerStart(this@LiveService, port.toString() + "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onStopped() {
                    ServerManager.onServerStop(this@LiveService)
                }

                override fun onException(e: Exception) {
                    e.printStackTrace()
                    ServerManager.onServerError(this@LiveService, e.message)
                }
            })
            .build()
        handler.post { startServer() }
    }

    inner class LiveBinder : Binder() {
        val service: LiveService
            get() = this@LiveService
    }

}
