package com.cyvizo.mbservice.localservice.server

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Runs the local web server of [service] (this package's LiveService or com.cyvizo.xcs.web's) for
 * [context]. A LiveService builds its server when a client binds, so [startServer] binds the
 * service and [stopServer] unbinds it. The service reports start, stop and errors through the
 * static calls below, which reach every manager registered for that service as a local broadcast:
 * [callback] gets the port on each start, [serviceRunning] gets true on start and false on stop or
 * error, and false at once when [stopServer] unbinds.
 */
class ServerManager(
    private val context: Context,
    private val service: Class<out Service>,
    private val serviceRunning: (running: Boolean) -> Unit = {},
    private val callback: (port: Int) -> Unit
) : BroadcastReceiver() {

    private val serviceIntent = Intent(context, service)
    private var isBound = false

    /**
     * The binding alone keeps the server alive; the binder itself is not needed.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    fun register() {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, IntentFilter(ACTION + service.name))
    }

    fun unRegister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }

    fun startServer() {
        if (!isBound) {
            isBound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun stopServer() {
        if (isBound) {
            context.unbindService(connection)
            isBound = false
            serviceRunning(false)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getStringExtra(MESSAGE_KEY)
        when (intent.getIntExtra(CMD_KEY, 0)) {
            CMD_START -> {
                serviceRunning(true)
                message?.toIntOrNull()?.let { callback(it) }
            }
            CMD_STOP -> {
                Log.i(TAG, "server stopped")
                serviceRunning(false)
            }
            CMD_ERROR -> {
                Log.e(TAG, "server error: $message")
                serviceRunning(false)
            }
        }
    }

    companion object {
        private const val TAG = "ServerManager"
        /** Followed by the service's class name, so that each manager hears its own service. */
        private const val ACTION = "com.cyvizo.mbservice.localservice.SERVER_STATE:"
        private const val CMD_KEY = "cmd"
        private const val MESSAGE_KEY = "message"
        private const val CMD_START = 1
        private const val CMD_STOP = 2
        private const val CMD_ERROR = 3

        /**
         * The server listens on [port]. Each call comes from the LiveService itself, as [context].
         */
        @JvmStatic
        fun onServerStart(context: Context, port: String) {
            send(context, CMD_START, port)
        }

        @JvmStatic
        fun onServerStop(context: Context) {
            send(context, CMD_STOP, null)
        }

        @JvmStatic
        fun onServerError(context: Context, message: String?) {
            send(context, CMD_ERROR, message)
        }

        private fun send(context: Context, cmd: Int, message: String?) {
            val intent = Intent(ACTION + context.javaClass.name)
            intent.putExtra(CMD_KEY, cmd)
            intent.putExtra(MESSAGE_KEY, message)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
