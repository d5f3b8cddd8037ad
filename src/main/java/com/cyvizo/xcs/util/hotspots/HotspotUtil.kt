/*
 * Connects the device to Wi-Fi networks one at a time and starts Wi-Fi scans whose results a
 * broadcast receiver hands to queued result callbacks; one instance is shared across the process.
 * Connection requests wait in a FIFO queue whose head is the request in flight. The caller
 * enqueues a request and calls connectHotspot for the head. The shared network callback then polls
 * that head, reports success or failure, issues the next queued request and rearms a 60-second
 * timeout. Scan and connection timeouts run as messages on a private HandlerThread, and
 * isConnectRequestFinish turns true once the queue is drained.
 */
package com.cyvizo.xcs.util.hotspots

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.NetworkSpecifier
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The constructor is private, so instances come only from getInstance.
 */
class HotspotUtil private constructor(context: Context) {

    private var handler: Handler? = null

    /**
     * registerReceiver and disposeAll both read this reference, so registration throws if the
     * context has been collected, and disposeAll then skips unregistering the receiver.
     */
    private val contextWeak: WeakReference<Context> = WeakReference(context)
    private val wifiManager: WifiManager?
    private var hotspotBroadcastReceiver: HotspotBroadcastReceiver? = null
    private val connectivityManager: ConnectivityManager

    /**
     * addHotspotConnectRequest sets this false. pollHotspotConnectRequest sets it true when it
     * empties the queue or finds it already empty, and disposeAll also sets it true.
     */
    var isConnectRequestFinish = true
        private set
    /**
     * Tracks whether networkCallback is registered, because the same callback object cannot be
     * registered twice or unregistered when it is not registered.
     */
    private var hasRegisterNetwork = false
    /**
     * Volatile because the handler thread, the broadcast receiver's listener and callers all write
     * it.
     */
    @Volatile
    var isScanning = false

    // 热点连接请求队列
    private var hotspotConnectCallbackQueue: Queue<HotspotConnectRequest>? = null
    private var hotspotResultCallbackQueue:Queue<HotspotResultCallback>? = null

    private var handlerThread: HandlerThread? = null

    init {
        wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A dedicated looper, so timeout messages are handled off the main thread.
        handlerThread = HandlerThread("HotspotUtil", Thread.NORM_PRIORITY)
        handlerThread!!.start()
        val looper: Looper =
            handlerThread!!.getLooper()
        initHandler(looper)

        hotspotConnectCallbackQueue = LinkedList()
        hotspotResultCallbackQueue = ConcurrentLinkedQueue()

        registerBroadcastReceiver()
    }


    companion object {
        @Volatile
        private var hotspotUtil: HotspotUtil? = null

        private val TAG = HotspotUtil::class.java.simpleName

        const val CONNECT_SUCCESS = -1
        const val CONNECT_FAILED = 0

        const val WIFI_LIST_CALLBACK_TIME_OUT = 1
        const val WIFI_CONNECT_CALLBACK_TIME_OUT = 2

        /**
         * Double-checked locking keeps one instance. Only the context passed on the first call is
         * kept, and later arguments are ignored.
         */
        fun getInstance(context: Context): HotspotUtil =
            hotspotUtil ?: synchronized(this) {
                hotspotUtil ?: HotspotUtil(context).also {
                    hotspotUtil = it
                }
            }
    }


    /**
     *
     * wifi连接情况回调
     */
    interface HotspotConnectCallback {
        fun onConnectSuccess(network: Network)
        fun onConnectFail()
    }

    /**
     *
     * 接收到回传信息的回调
     */
    interface HotspotResultCallback {
        fun onResult(data: String)
    }

    /**
     * A single callback object serves every request, which is why only one network request is
     * registered at a time.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d(TAG, "======onAvailable: ====连接成功======")
            // Routes the process's sockets over the newly connected network until onUnavailable or
            // onLost clears the binding.
            connectivityManager.bindProcessToNetwork(network)

            // The head of the queue is the request whose network was just granted, so it is
            // removed here.
            val hotspotConnectRequest = pollHotspotConnectRequest(true)
            if (hotspotConnectRequest != null) {
                hotspotConnectRequest.hotspotConnectCallback.onConnectSuccess(network)
                if (!isConnectRequestFinish) {
                    // 连接队列里还有其他的wifi连接请求，继续连接下一个wifi
                    val nextRequest = pollHotspotConnectRequest(false)!!
                    connectHotspot(nextRequest.ssid, nextRequest.passphrase)
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    // A fresh 60-second window for the newly issued request replaces the previous
                    // one.
                    handler!!.sendEmptyMessageDelayed(WIFI_CONNECT_CALLBACK_TIME_OUT, 60 * 1000L)
                    Log.d(TAG,"========networkCallback======onAvailable  连接成功 继续处理下一个wifi连接请求")
                } else {
                    // 已经连接完所有wifi了
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    Log.d(TAG,"========networkCallback======onAvailable  处理完所有wifi连接请求")
                }
            }

        }
        override fun onUnavailable() {
            super.onUnavailable()
            Log.d(TAG, "======onAvailable: ====连接失败======")
            val hotspotConnectRequest: HotspotConnectRequest? = pollHotspotConnectRequest(true)
            if (hotspotConnectRequest != null) {
                hotspotConnectRequest.hotspotConnectCallback.onConnectFail()
                if (!isConnectRequestFinish) {
                    val nextRequest = pollHotspotConnectRequest(false)!!
                    connectHotspot(nextRequest.ssid, nextRequest.passphrase)
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    handler!!.sendEmptyMessageDelayed(WIFI_CONNECT_CALLBACK_TIME_OUT, 60 * 1000L)
                    Log.d(
                        TAG,
                        "========networkCallback======onUnavailable  连接失败 继续处理下一个wifi连接请求"
                    )
                } else {
                    // 已经连接完所有wifi了
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    Log.d(
                        TAG,
                        "========networkCallback======networkCallback  处理完所有wifi连接请求"
                    )
                }
            }
            // Clears the process binding so traffic falls back to the default network.
            connectivityManager.bindProcessToNetwork(null)
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "======onLost: ====连接丢失======")
            super.onLost(network)
            connectivityManager.bindProcessToNetwork(null)
        }
    }


    private fun initHandler(looper: Looper) {
        handler = Handler(looper) { msg ->
            when (msg.what) {
                // If no scan results arrive within 15 seconds, every waiting result callback is
                // dropped and scanning is marked over.
                WIFI_LIST_CALLBACK_TIME_OUT -> {
                    clearWifiListQueue()
                    isScanning = false
                }

                WIFI_CONNECT_CALLBACK_TIME_OUT -> {
                    /* 连不上wifi回调，连接下一个wifi */
                    if(!isConnectRequestFinish){
                        // The peek returns the request still at the head, so the same head request
                        // is issued again and stays queued until a network callback polls it. No
                        // new timeout is posted here.
                        val nextRequest: HotspotConnectRequest = pollHotspotConnectRequest(false)!!
                        connectHotspot(nextRequest.ssid, nextRequest.passphrase)
                    }
                }

                else -> {}
            }
            // Returning true marks the message as handled.
            true
        }
    }

    private fun registerBroadcastReceiver(){
        hotspotBroadcastReceiver = HotspotBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // The listener lets the receiver start scans, take one result callback per delivery,
        // change isScanning and cancel the scan timeout.
        hotspotBroadcastReceiver?.setWifiUtilsListener(object : HotspotBroadcastReceiver.WifiUtilsListener {
            override fun startWifiScan(): Boolean {
                return startScan()
            }

            override fun getHotSpotResultCallback(): HotspotResultCallback? {
                return pollHotspotResultCallback()
            }

            override fun setScanning(state: Boolean) {
                isScanning = state
            }

            override fun hasReceiveWifiList() {
                removeAllWifiListHandlerMessage()
            }

        })
        contextWeak.get()!!.registerReceiver(hotspotBroadcastReceiver, intentFilter)
    }


     /**
      * Only enqueues the request; nothing here starts a connection.
      */
     fun addHotspotConnectRequest(hotspotConnectInfo: HotspotConnectRequest) {
        hotspotConnectCallbackQueue?.add(hotspotConnectInfo)
        isConnectRequestFinish = false
    }


     /**
      * isPoll true removes and returns the head, and it flags completion when that leaves the
      * queue empty. isPoll false returns the head without removing it. An empty or null queue
      * returns null and flags completion. With one queued request, a poll returns it and sets
      * isConnectRequestFinish to true.
      */
     fun pollHotspotConnectRequest(isPoll: Boolean): HotspotConnectRequest? {

        return if (hotspotConnectCallbackQueue != null && hotspotConnectCallbackQueue?.size != 0){
            if (isPoll){
                val request = hotspotConnectCallbackQueue?.poll()
                if (hotspotConnectCallbackQueue?.size == 0){
                    isConnectRequestFinish = true
                }
                request
            } else  hotspotConnectCallbackQueue!!.peek()
        } else null.also { isConnectRequestFinish = true }
    }

    /**
     * A null callback is ignored.
     */
    fun addHotspotResultCallback(hotspotResultCallback: HotspotResultCallback?) {
        hotspotResultCallback?.let {
            hotspotResultCallbackQueue?.add(it)
            Log.d("WifiRpc", "=======加入队列========size:${hotspotResultCallbackQueue?.size}" +
                    "  thread.id:${Thread.currentThread().id}")
        }
    }

    /**
     * Hands out waiting callbacks in arrival order, one per call, and returns null when none are
     * waiting.
     */
    fun pollHotspotResultCallback(): HotspotResultCallback? {
        return if (hotspotResultCallbackQueue!= null && hotspotResultCallbackQueue?.size != 0){
            hotspotResultCallbackQueue?.poll()
        }else null
    }

     fun startScan(): Boolean {
        // The flag is raised before the scan call, and it stays true even when startScan returns
        // false.
        isScanning = true
        val result = wifiManager?.startScan() ?: false
        Log.d(TAG, "=================开始扫描=======================" + result)
        // Any earlier scan timeout is replaced, so only the latest scan's 15-second window
        // applies.
        removeAllWifiListHandlerMessage()
        handler?.sendEmptyMessageDelayed(WIFI_LIST_CALLBACK_TIME_OUT, 15 * 1000L)
        return result
    }


     fun connectHotspot(ssid: String, password: String) {
            connectHotspotHighVersion(ssid, password)
    }


    /**
     * Requests a WPA2 network matching the SSID through a WifiNetworkSpecifier. The system then
     * answers through networkCallback with onAvailable or onUnavailable.
     */
    private fun connectHotspotHighVersion(ssid: String, password: String) {
        Log.d(TAG, "======connectHotspotHighVersion: ====高版本获取网络======")
        val specifier: NetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()
        val request: NetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .setNetworkSpecifier(specifier)
            .build()
        // The previous registration is dropped first, so requestNetwork can take the shared
        // callback again.
        if (hasRegisterNetwork) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        connectivityManager.requestNetwork(request, networkCallback)
        hasRegisterNetwork = true
    }

     fun disposeAll() {
        // If unregistering the receiver throws, the callback is not unregistered in this call. The
        // error is logged and the cleanup below still runs.
        try {
            if(hotspotBroadcastReceiver != null  && contextWeak.get() != null ){
                contextWeak.get()!!.unregisterReceiver(hotspotBroadcastReceiver)
            }
            if(hasRegisterNetwork){
                connectivityManager.unregisterNetworkCallback(networkCallback)
                hasRegisterNetwork = false
            }
        }catch (e:Exception){
            Log.e(TAG,"disposeAll: unregisterReceiver error",e)
        }
        // Removes both pending timeouts.
        handler?.removeCallbacksAndMessages(null)
        // An unregistered callback never answers the request in flight, so the queue starts over.
        hotspotConnectCallbackQueue?.clear()
        isConnectRequestFinish = true
    }

     /**
      * Called by startScan and by the receiver when a scan list arrives, which cancels the scan
      * timeout.
      */
     fun removeAllWifiListHandlerMessage() {
        handler?.removeMessages(WIFI_LIST_CALLBACK_TIME_OUT)
    }

    private fun clearWifiListQueue() {
        hotspotResultCallbackQueue?.clear()
    }
}
