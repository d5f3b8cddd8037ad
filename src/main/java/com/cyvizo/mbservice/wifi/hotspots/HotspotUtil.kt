/*
 * Runs Wi-Fi scans and a serial queue of hotspot connection requests for the whole process through
 * one shared instance. A scan arms a 15-second timeout on a private handler thread. The broadcast
 * receiver hands scan results to queued result callbacks through a listener and cancels that
 * timeout; if it fires first, the callbacks still waiting are dropped. Connection requests wait in
 * a FIFO queue: the head is requested through ConnectivityManager, and each network callback
 * removes it, notifies it, then requests the next head under a 60-second timeout.
 * connectRequestFinish records whether requests are still pending.
 */
package com.cyvizo.mbservice.wifi.hotspots

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * The constructor is private, so instances come only from getInstance.
 */
class HotspotUtil private constructor(context: Context) {
    companion object {
        private val TAG = HotspotUtil::class.java.simpleName

        // Hotspot 的工具类
        @Volatile
        private var hotspotUtil: HotspotUtil? = null

        /**
         * Double-checked locking on the volatile field. Only the context from the first call is
         * kept, and only weakly; contexts passed on later calls are ignored.
         */
        fun getInstance(context: Context): HotspotUtil {
            return hotspotUtil ?: synchronized(this) {
                hotspotUtil ?: HotspotUtil(context).also { hotspotUtil = it }
            }
        }

        const val CONNECT_SUCCESS = -1
        const val CONNECT_FAILED = 0
        /**
         * Message codes for the handler; these two values are only ever used as msg.what.
         */
        const val WIFI_LIST_CALLBACK_TIME_OUT = 1
        const val WIFI_CONNECT_CALLBACK_TIME_OUT = 2
    }

    private val wifiManager: WifiManager?
    private var connectRequestFinish: Boolean = true
    /**
     * Pending connection requests; the head is the one currently being connected.
     */
    private var hotspotConnectCallbackQueue: Queue<HotspotConnectRequest>? = null
    private var hotspotResultCallbackQueue: Queue<HotspotResultCallback>? = null
    private var hotspotBroadcastReceiver: HotspotBroadcastReceiver? = null
    private val contextWeak: WeakReference<Context>
    private val connectivityManager: ConnectivityManager
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    // 是否正在扫描
    @Volatile
    var isScanning = false
    /**
     * The same networkCallback object is reused for every request. ConnectivityManager rejects
     * registering a callback that is already registered, so this flag decides whether to
     * unregister it first.
     */
    private var hasRegisterNetwork = false

    init {
        contextWeak = WeakReference(context)
        wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        handlerThread =
            HandlerThread("HotspotUtil", 5)
        handlerThread!!.start()
        // Timeout messages are handled on this background looper, not on the caller's thread.
        initHandler(handlerThread!!.looper)

        hotspotConnectCallbackQueue = LinkedList()
        hotspotResultCallbackQueue = LinkedList()
        registerBroadcastReceiver()
    }

    private fun initHandler(looper: Looper) {
        // Returning true marks each message as handled, so Handler.handleMessage is not called as
        // well.
        handler = Handler(looper) { msg ->
            when (msg.what) {
                WIFI_LIST_CALLBACK_TIME_OUT -> {
                    // 移除所有的 扫描回调
                    clearWifiListQueue()
                    // Callbacks dropped here are never invoked for this scan.
                    isScanning = false
                }

                WIFI_CONNECT_CALLBACK_TIME_OUT -> {
                    // 继续处理 下一个 wifi 连接
                    if (!isConnectRequestFinish()) {
                        // This peeks without removing, so the timed-out head is simply requested
                        // again. The !! holds because every path that empties the queue also sets
                        // connectRequestFinish to true.
                        val hotspotConnect = pollHotspotConnectRequest(false)!!
                        connectHotspot(hotspotConnect.ssid, hotspotConnect.passphrase)
                    }
                }
            }
            true
        }
    }

    // 注册 wifi 广播
    private fun registerBroadcastReceiver() {
        hotspotBroadcastReceiver = HotspotBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // Lets the receiver start scans, take result callbacks one at a time, update isScanning
        // and cancel the scan timeout without holding this class directly.
        hotspotBroadcastReceiver?.setWifiUtilsListener(object :
            HotspotBroadcastReceiver.WifiUtilsListener {
            override fun startWifiScan(): Boolean {
                return startScan()
            }

            override fun getHotSpotResultCallback(): HotspotResultCallback? {
                return pollHotspotResultCallback()
            }

            override fun setScanning(scanning: Boolean) {
                isScanning = scanning
            }

            override fun hasReceiveWifiList() {
                removeAllWifiListHandlerMessage()
            }

        })
        // The context is still strongly held by the caller during construction, so get() is not
        // null here.
        contextWeak.get()!!.registerReceiver(hotspotBroadcastReceiver, intentFilter)
    }

    // ================ wifi 连接请求的队列 ==============

    // 添加连接回调
    fun addHotspotConnectRequest(hotspotConnectInfo: HotspotConnectRequest) {
        hotspotConnectCallbackQueue?.add(hotspotConnectInfo)
        // Enqueuing alone does not start a connection; something must call connectHotspot for the
        // first request.
        connectRequestFinish = false
    }

    // isPoll -> true:出队列 false: 队列头
    fun pollHotspotConnectRequest(isPoll: Boolean): HotspotConnectRequest? {
        // An empty queue also marks the requests as finished, even when only peeking.
        if (null == hotspotConnectCallbackQueue || hotspotConnectCallbackQueue!!.size == 0) {
            connectRequestFinish = true
            return null
        }
        if (isPoll) {
            // With queue [A, B], the first poll returns A and leaves the flag false. The second
            // returns B, finds the queue empty and sets the flag to true.
            val request = hotspotConnectCallbackQueue?.poll()
            if (null != hotspotConnectCallbackQueue && hotspotConnectCallbackQueue!!.size == 0) {
                // 队列处理完后，将 connectRequestFinish 置为 true
                connectRequestFinish = true
            }
            return request
        } else {
            return hotspotConnectCallbackQueue!!.peek()
        }
    }

    // 获取这次连接 请求是否已经处理完
    fun isConnectRequestFinish(): Boolean {
        return connectRequestFinish
    }

    // ================= wifi 扫描回调 队列 ============
    // 加入队列
    @Synchronized
    fun addHotspotResultCallback(hotspotResultCallback: HotspotResultCallback?) {
        if (hotspotResultCallback != null) {
            hotspotResultCallbackQueue?.add(hotspotResultCallback)
            Log.d(
                "WifiRpc",
                "=======加入队列========size:${hotspotResultCallbackQueue?.size}  thread.id:${Thread.currentThread().id}"
            )
        }
    }

    // 出队列
    @Synchronized
    fun pollHotspotResultCallback(): HotspotResultCallback? {
        // 为空直接返回空指针
        if (null == hotspotResultCallbackQueue || hotspotResultCallbackQueue!!.size == 0) {
            return null
        }
        return hotspotResultCallbackQueue?.poll()
    }


    // ================= wifi 相关的操作 ===============
    // 开始扫描
    fun startScan(): Boolean {
        isScanning = true
        // 去开始 进行扫描
        val ret = wifiManager?.startScan() ?: false
        Log.d(TAG, "=================开始扫描=======================$ret")
        // 先去移除所有
        removeAllWifiListHandlerMessage()
        // If results arrive, hasReceiveWifiList removes this message; otherwise it fires after 15
        // s.
        handler?.sendEmptyMessageDelayed(WIFI_LIST_CALLBACK_TIME_OUT, 15000L)
        return ret
    }

    // 连接 wifi
    fun connectHotspot(ssid: String, password: String) {
        connectHotspotHighVersion(ssid, password)
    }

    private fun connectHotspotHighVersion(ssid: String, password: String) {
        Log.d(TAG, "======connectHotspotHighVersion: ====高版本获取网络======")
        // Only WPA2 passphrases are set. WifiNetworkSpecifier needs Android 10 or later.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .setNetworkSpecifier(specifier)
            .build()
        // Unregistering also withdraws the earlier request, so only the newest SSID is pending.
        if (hasRegisterNetwork) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        connectivityManager.requestNetwork(request, networkCallback)
        hasRegisterNetwork = true
    }


    /**
     * Both the success and the failure path dequeue the head, notify it and move on, so requests
     * are handled strictly in order.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d(TAG, "======onAvailable: ====连接成功======")
            // 连接成功回调
            connectivityManager.bindProcessToNetwork(network)
            val hotspotConnectRequest = pollHotspotConnectRequest(true)
            if (null != hotspotConnectRequest) {
                hotspotConnectRequest.hotspotConnectCallback.onConnectSuccess(network)
                // 继续处理下一个 wifi 连接的请求
                if (!isConnectRequestFinish()) {
                    val hotspotConnect = pollHotspotConnectRequest(false)!!
                    connectHotspot(hotspotConnect.ssid, hotspotConnect.passphrase)
                    // Restarts the 60-second watchdog for the request just issued.
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    handler!!.sendEmptyMessageDelayed(WIFI_CONNECT_CALLBACK_TIME_OUT, 60 * 1000L)
                    Log.d(TAG, "========networkCallback======onAvailable  连接成功 继续处理下一个wifi连接请求")
                } else {
                    // 移除所有的消息
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    Log.d(TAG, "========networkCallback======onAvailable  处理完所有wifi连接请求")
                }
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            Log.d(TAG, "======onAvailable: ====连接失败======")
            val hotspotConnectRequest = pollHotspotConnectRequest(true)
            if (null != hotspotConnectRequest) {
                hotspotConnectRequest.hotspotConnectCallback.onConnectFail()
                // 继续处理下一个 wifi 连接的请求
                if (!isConnectRequestFinish()) {
                    val hotspotConnect = pollHotspotConnectRequest(false)!!
                    connectHotspot(hotspotConnect.ssid, hotspotConnect.passphrase)
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    handler!!.sendEmptyMessageDelayed(WIFI_CONNECT_CALLBACK_TIME_OUT, 60 * 1000L)
                    Log.d(TAG, "========networkCallback======onUnavailable  连接失败 继续处理下一个wifi连接请求")
                } else {
                    // 移除所有的消息
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    Log.d(TAG, "========networkCallback======networkCallback  处理完所有wifi连接请求")
                }
            }
            // Unbinds even when the queue was already empty.
            connectivityManager.bindProcessToNetwork(null)
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "======onLost: ====连接丢失======")
            super.onLost(network)
            // The lost network stops carrying process traffic. The queue is left unchanged here.
            connectivityManager.bindProcessToNetwork(null)
        }
    }

    // 释放掉所有资源
    fun disposeAll() {
        // The singleton field still points to this instance afterwards.
        if (null != hotspotBroadcastReceiver)
            contextWeak.get()?.unregisterReceiver(hotspotBroadcastReceiver)
        if (hasRegisterNetwork) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            hasRegisterNetwork = false
        }
        // A null token removes every pending timeout message of both kinds.
        handler?.removeCallbacksAndMessages(null)
        // An unregistered callback never answers the request in flight, so the queue starts over.
        hotspotConnectCallbackQueue?.clear()
        connectRequestFinish = true
    }

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface HotspotResultCallback {
        fun onResult(data: String)
    }

    interface HotspotConnectCallback {
        fun onConnectSuccess(network: Network)
        fun onConnectFail()
    }

    // 移除所有的搜索队列
    fun removeAllWifiListHandlerMessage() {
        // Only the scan timeout is removed; a connection timeout keeps running.
        handler?.removeMessages(WIFI_LIST_CALLBACK_TIME_OUT)
    }

    @Synchronized
    private fun clearWifiListQueue() {
        hotspotResultCallbackQueue?.clear()
    }

}
