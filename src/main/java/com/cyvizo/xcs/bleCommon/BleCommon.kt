/*
 * Wraps a BLE client to scan for named devices, connect to one, find a fixed service with write
 * and notify characteristics, and exchange byte commands with it. Public command methods only post
 * messages to a main-looper Handler, so scanning, connecting, sending and retries all run in order
 * on the main thread. A successful connection advances through a chain: connection change, service
 * discovery after 500 ms, a 512-byte MTU request, then notify registration and onConnectSuccess.
 * The target fields and lastState are shared by these steps and reset by initBleData at each new
 * connect. Failed writes are retried every 2 seconds until a write succeeds, the attempt limit is
 * reached, or a new command is sent.
 */
package com.cyvizo.xcs.bleCommon

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.Keep
import com.google.gson.Gson
import com.cyvizo.xble.client.BleClient
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.impl.PlainTextProtocol
import com.cyvizo.xcs.ble.BleConnectStatus
import com.cyvizo.xcs.ble.util.InstructionUtil
import java.util.Locale

@Keep
class BleCommon(val context: Context) {


    /**
     * Message codes for the handler below, plus a shared Gson used only to log scan results.
     */
    companion object {
        internal val TAG: String = BleCommon::class.java.simpleName
        internal val gson = Gson()

        private const val COMMAND_START_SCAN_BLE = 1
        private const val COMMAND_CONNECT_BLE = 2
        private const val COMMAND_DISCONNECT_BLE = 3
        private const val COMMAND_STOP_SCAN_BLE = 4
        private const val COMMAND_SEND_DATA = 5
        private const val COMMAND_DISCOVER_SERVICE = 6
        private const val COMMAND_REQUEST_MTU = 7
        private const val COMMAND_ATTEMPT_SEND_DATA = 8
        /**
         * Limit in milliseconds (12 × 1000 = 12000), measured from connectBle until the MTU reply
         * reaches deviceConnectedSuccess.
         */
        private const val CONNECT_TIME_OUT = 12 * 1000
    }

    /**
     * Both listeners may be null; every notification uses a safe call, so events are dropped while
     * none is set.
     */
    private var bleResultCallback: ScanBleResultCallback? = null

    private var bleConnectCallback: BleConnectCallback? = null

    @Keep
    fun setBleConnectCallback(bleConnectCallback: BleConnectCallback?) {
        this.bleConnectCallback = bleConnectCallback
    }

    @Keep
    fun setScanBleResultCallback(findBleResultCallback: ScanBleResultCallback?) {
        bleResultCallback = findBleResultCallback
    }

    /**
     * Set true only when both the write and the notify characteristic were found;
     * deviceConnectedSuccess does nothing while it is false.
     */
    private var hasDiscoverService: Boolean = false
    /**
     * Devices accepted by the current scan; connectBle can only connect to an address found here,
     * and each new scan clears it.
     */
    private val bleList = ArrayList<BluetoothDevice>()
    /**
     * Decides which callback a disconnect fires: a drop while CONNECTING reports onConnectFail,
     * while CONNECT_SUCCESS reports onDeviceDisconnect.
     */
    private var lastState = BleConnectStatus.CONNECTING

    /**
     * Cleared together by initBleData; sendCmdData, attemptSendCmdData and deviceConnectedSuccess
     * force-unwrap them and so need discovery to have filled them first.
     */
    private var targetDeviceAddress: String? = null
    private var targetService: BluetoothGattService? = null
    private var targetWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var targetNotifyCharacteristic: BluetoothGattCharacteristic? = null
    private var targetDevice: BluetoothDevice? = null



    /**
     * Every message code is handled on the main thread; codes not listed are ignored, and
     * returning true marks each message as handled.
     */
    val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback {
        when (it.what) {
            COMMAND_START_SCAN_BLE -> startScanBleDevice()
            COMMAND_CONNECT_BLE -> {
                val address = it.data.getString("address")
                if (address != null) {
                    connectBle(address)
                }
            }
            // Null makes disconnectBle fall back to the current target address.
            COMMAND_DISCONNECT_BLE -> disconnectBle(null)
            COMMAND_STOP_SCAN_BLE -> stopScanBleDevice()
            COMMAND_SEND_DATA -> {
                val bundle = it.data
                val byteArray = bundle.getByteArray("cmd")
                if (byteArray != null) {
                    sendCmdData(byteArray)
                }
            }
            COMMAND_DISCOVER_SERVICE -> discoverService()
            COMMAND_REQUEST_MTU -> requestMtu()
            COMMAND_ATTEMPT_SEND_DATA -> {
                val bundle = it.data
                val byteArray = bundle.getByteArray("cmd")
                if (byteArray != null) {
                    attemptSendCmdData(byteArray)
                }
            }
        }
        return@Callback true
    })

    /**
     * Starts with every target field null, so discovery and sending have nothing to act on until
     * connectBle runs.
     */
    init {
        initBleData()
    }

    private fun requestMtu() {
        Log.i(TAG, "requestMtu")
        // Asks for a 512-byte MTU; the reply comes back through the builder's setOnMtuChange into
        // requestMtuSuccess.
        bleClient.requestMtu(targetDeviceAddress!!, 512)
    }

    private fun discoverService() {
        Log.i(TAG, "discoverService $targetDeviceAddress")
        if (targetDeviceAddress == null) return
        bleClient.discoverServices(targetDeviceAddress!!)
    }

    /**
     * Called from the client's discovery callback; the service loop stops at the first
     * case-insensitive UUID match and otherwise leaves targetService null.
     */
    private fun serviceDiscovered(bluetoothGattServices: List<BluetoothGattService>) {
        //断开连接或者地址为空 都不关注情况
        if (targetDevice == null || targetDeviceAddress == null) {
        } else {
            // 判断蓝牙是否支持相关服务 以及写入特征和读取特征
            for (ser in bluetoothGattServices) {
                Log.d(TAG, "对应服务有 " + ser.uuid)

                // Both sides are lowercased with Locale.ROOT, so differences in UUID letter case
                // do not stop a match.
                if (ser.uuid.toString().toLowerCase(Locale.ROOT) == BLE_MESSAGE_SERVICE_UUID.toLowerCase(Locale.ROOT)) {
                    targetService = ser
                    break
                } else {
                    targetService = null
                    continue
                }
            }

            // return@forEach only skips to the next characteristic, so all are scanned and a later
            // duplicate UUID overwrites an earlier match.
            targetService?.let { bleClient.getCharacteristicList(targetDeviceAddress!!, it.uuid.toString()) }?.forEach {
                Log.d(TAG, "对应特征值是: " + it.uuid)

                if (it.uuid.toString().toLowerCase(Locale.ROOT) == WRITE_MESSAGE_UUID.toLowerCase(Locale.ROOT)) {
                    targetWriteCharacteristic = it
                    return@forEach
                }

                if (it.uuid.toString().toLowerCase(Locale.ROOT) == NOTIFY_MESSAGE_UUID.toLowerCase(Locale.ROOT)) {
                    targetNotifyCharacteristic = it
                    return@forEach
                }
            }
        }

        // A connection that has reached CONNECT_SUCCESS but lacks either characteristic is turned
        // into a failure and disconnected; in other states only the flag is cleared.
        if (targetWriteCharacteristic == null || targetNotifyCharacteristic == null) {
            // 未发现合适服务
            hasDiscoverService = false
            Log.w(TAG, "targetWriteCharacteristic or targetNotifyCharacteristic is null")
            if (lastState == BleConnectStatus.CONNECT_SUCCESS) {
                lastState = BleConnectStatus.CONNECT_FAIL
                commandDisconnectBle()
                bleConnectCallback?.onConnectFail()
            }
        } else {
            hasDiscoverService = true
            // MTU is requested only after both characteristics are known, since the MTU reply is
            // what triggers notify registration.
            commandRequestMtu()
        }
    }

    internal fun deviceConnected() {
        hasDiscoverService = false
        // Discovery starts 500 ms after the connected event, and the flag is cleared first so an
        // MTU reply left over from an earlier connection cannot report success.
        handler.sendEmptyMessageDelayed(COMMAND_DISCOVER_SERVICE, 500L)
    }

    private fun initBleData() {
        targetDevice = null
        targetDeviceAddress = null
        targetService = null
        targetWriteCharacteristic = null
        targetNotifyCharacteristic = null
    }


    //--------------------------------------------------对外指令-------------------------------------------------
    @Keep
    fun commandStartScan() {
        handler.sendEmptyMessage(COMMAND_START_SCAN_BLE)
    }

    @Keep
    fun commandStopScan() {
        // Pending stop messages are removed first, so repeated calls queue only one stop.
        handler.removeMessages(COMMAND_STOP_SCAN_BLE)
        handler.sendEmptyMessage(COMMAND_STOP_SCAN_BLE)
    }

    @Keep
    fun commandConnectBle(address: String) {
        // The address is both the message object and a Bundle entry; the handler reads only the
        // Bundle.
        val message = handler.obtainMessage(COMMAND_CONNECT_BLE, address)
        val bundle = Bundle()
        bundle.putString("address", address)
        message.data = bundle
        handler.sendMessage(message)
    }

    @Keep
    fun commandDisconnectBle() {
        handler.sendEmptyMessage(COMMAND_DISCONNECT_BLE)
    }

    private fun commandRequestMtu() {
        handler.sendEmptyMessage(COMMAND_REQUEST_MTU)
    }

    @Keep
    fun commandSendCmdData(data: ByteArray) {
        // A new command ends any retry chain: pending attempts are removed, and an attempt whose
        // callback is still pending sees the cleared flag and stops.
        isTrySendMsgWithInternal = false
        handler.removeMessages(COMMAND_ATTEMPT_SEND_DATA)
        val msg = handler.obtainMessage(COMMAND_SEND_DATA)
        val bundle = Bundle()
        bundle.putByteArray("cmd", data)
        msg.data = bundle
        handler.sendMessage(msg)
    }
    //--------------------------------------------------对外指令-------------------------------------------------


    private var startConnectTime = 0L
    private var startWaitResponseTime = 0L

    /**
     * Lazy so that it exists when the bleClient builder reads it during construction.
     */
    private val scanCallback: ScanCallback by lazy {
        object : ScanCallback() {
            @Keep
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                result ?: return
                // Because the scan uses CALLBACK_TYPE_ALL_MATCHES, the same device is reported
                // repeatedly; checking by address keeps one entry per device.
                val targetDevice = bleList.firstOrNull { it.address == result.device.address }
                if (null != targetDevice) {
                    // Device is already in list, skip this one
                } else {
                    if (!result.device.name.isNullOrEmpty()) {
                        // Device has a name, add to list
                        Log.d(TAG, "当前扫描蓝牙的结果是: "+result.device.name.lowercase(Locale.ROOT))
                        // Only devices whose lowercased name contains a fixed substring are stored
                        // and reported to the listener.
                        if (result.device.name.lowercase(Locale.ROOT)?.contains("xtool") == true){
                            bleList.add(result.device)
                            val bleDevice= BleDevice(result.device.name,result.device.address,result.rssi)
                            val deviceStr = gson.toJson(bleDevice)
                            Log.d(TAG, "Ble onScanResult  $deviceStr")
                            bleResultCallback?.onResult(bleDevice)
                        }
                    } else {
                        // Device has no name, skip
                    }
                }
            }
        }
    }

    /**
     * Translates connection-state changes into lastState and listener calls; only STATE_CONNECTED
     * starts the discovery chain.
     */
    private val connectionCallback: ConnectionCallback by lazy {
        object : ConnectionCallback {
            override fun onConnecting(deviceAddress: String) {
                lastState = BleConnectStatus.CONNECTING
            }

            override fun onConnectionChange(
                deviceAddress: String,
                isSuccess: Boolean,
                isConnected: Boolean,
                newState: Int
            ) {

                Log.i(TAG, "onConnectionChangeSession: $isSuccess, $isConnected $newState")
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "连接成功！！")
                    lastState = BleConnectStatus.CONNECT_SUCCESS
                    deviceConnected()
                } else {
                    // Any state other than connected counts as a drop; if lastState is already
                    // CONNECT_FAIL or DISCONNECTED, no listener is called again.
                    if (lastState == BleConnectStatus.CONNECTING) {
                        lastState = BleConnectStatus.CONNECT_FAIL
                        bleConnectCallback?.onConnectFail()
                    } else if (lastState == BleConnectStatus.CONNECT_SUCCESS) {
                        lastState = BleConnectStatus.DISCONNECTED
                        bleConnectCallback?.onDeviceDisconnect(false)
                    }
                }
            }
        }
    }

    /**
     * 创建蓝牙连接
     */
    private val bleClient = BleClient.Builder()
        .setTransferProtocol(PlainTextProtocol())
        .setScanConfiguration(
            ScanConfiguration(
                scanCallback,
                null,
                ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build()
            )
        ).setOnConnectionCallback(connectionCallback)

        .setOnMtuChange { deviceAddress, mtu -> requestMtuSuccess(deviceAddress, mtu) }

        .setOnServiceDiscoveredCallback { _, bluetoothGattServices ->
            serviceDiscovered(bluetoothGattServices)
        }
        .build()

    /**
     * Keys of the form "address-service-notify" for callbacks already registered with the client,
     * so each key ends up with a single callback.
     */
    private val msgListenerSet = LinkedHashSet<String>()

    fun stopScanBleDevice() {
        // Stopping is skipped, with only a warning, while the adapter is off.
        if (BtSettingHelper.isBluetoothEnable(context)) {
            bleClient.stopScanning()
        } else {
            Log.w(TAG, "StopScan fail,Bluetooth is not enable")

        }
    }

    @Keep
    fun startScanBleDevice() {
        // A running scan is stopped and the list emptied, so results from an earlier scan cannot
        // be connected to.
        stopScanBleDevice()
        bleList.clear()
        bleClient.startScan(context)
    }

    /**
     * startConnectTime marks the start of the 12000 ms window checked in deviceConnectedSuccess,
     * and initBleData drops the previous target before the lookup.
     */
    fun connectBle(address: String) {
        startConnectTime = System.currentTimeMillis()
        Log.d(TAG, "==>connectBle --存储的内容-- " + bleList.size)
        initBleData()
        targetDevice = bleList.firstOrNull { it.address == address }
        if (null != targetDevice) {
            Log.d(TAG, "==>开始连接蓝牙 " + address)
            targetDevice!!.let {
                targetDeviceAddress = it.address
                bleClient.refreshDeviceCache(it)
                bleClient.connectToDevice(context, it, BluetoothDevice.TRANSPORT_LE)

            }
        } else {
            // An address not in bleList fails at once without any connection attempt.
            initBleData()
            bleConnectCallback?.onConnectFail()
        }
    }

    fun disconnectBle(address: String?) {
        // An explicit address wins; with neither an address nor a target, nothing happens.
        val deviceAddress = address ?: targetDeviceAddress
        deviceAddress?.let { bleClient.disconnectDevice(it) }
    }

    /**
     * Sends through the found service and write characteristic; a non-zero result in the callback
     * starts the timed retry chain.
     */
    fun sendCmdData(cmd: ByteArray) {
        startWaitResponseTime = System.currentTimeMillis()
        Log.i(TAG, "sendCmdData:${InstructionUtil.toHexString(cmd, " ")}")

        bleClient.sendByteArray(cmd, targetDeviceAddress!!, targetService!!.uuid.toString(), targetWriteCharacteristic!!.uuid.toString()
        ) {
            if (it != 0) {
                // The counter starts at 1, so the first retry runs with cur_send_times = 1.
                cur_send_times = 1
                isTrySendMsgWithInternal = true
                val msg = handler.obtainMessage(COMMAND_ATTEMPT_SEND_DATA)
                val bundle = Bundle()
                bundle.putByteArray("cmd", cmd)
                msg.data = bundle
                handler.sendMessageDelayed(msg, SEND_MSG_INTERNAL)
            }
        }
    }

    /**
     * Retry state: with a limit of 15, retry k runs with cur_send_times = k, and retry 16 fails
     * the check 16 <= 15, so at most 16 retries follow the first send, 2000 ms apart.
     */
    private var cur_send_times = 0
    private val SEND_MSG_MAX_TIMES = 15
    private val SEND_MSG_INTERNAL = 2000L
    private var isTrySendMsgWithInternal = false


    /**
     * Runs one retry from the handler; with no target address set, nothing is sent and the chain
     * ends without clearing the flag.
     */
    fun attemptSendCmdData(cmd: ByteArray) {
        if (targetDeviceAddress != null) {

            bleClient.sendByteArray(cmd, targetDeviceAddress!!, targetService!!.uuid.toString(), targetWriteCharacteristic!!.uuid.toString()
            ) {

                Log.d(TAG, "==> attemptSendCmdData 当前发送数据的结果 $it ")
                Log.d(TAG, "==> attemptSendCmdData 当前尝试的请求次数是 $cur_send_times ")

                // Another retry is scheduled only when this send failed, the limit is not passed
                // and no new command has cleared the flag; any other outcome ends the chain.
                if ((it != 0) && (cur_send_times <= SEND_MSG_MAX_TIMES) && isTrySendMsgWithInternal) {
                    val msg = handler.obtainMessage(COMMAND_ATTEMPT_SEND_DATA)
                    cur_send_times++
                    val bundle = Bundle()
                    bundle.putByteArray("cmd", cmd)
                    msg.data = bundle
                    handler.sendMessageDelayed(msg, SEND_MSG_INTERNAL)
                } else {
                    isTrySendMsgWithInternal = false
                }
            }
        }
    }

    /**
     * Success is reported only while a target service is set; deviceConnectedSuccess also checks
     * the discovery flag.
     */
    private fun requestMtuSuccess(deviceAddress: String, mtu: Int) {
        Log.i(TAG, "onMtuSuccess: $deviceAddress, $mtu")

        if (null != targetService)
            deviceConnectedSuccess()
    }

    /**
     * Passes notify payloads to the listener unchanged.
     */
    private fun parseResponse(data: ByteArray) {
        bleConnectCallback?.onNotify(data)

    }

    /**
     * Final step after the MTU reply: within the time limit it registers the notify callback and
     * reports success, otherwise it disconnects and reports failure.
     */
    private fun deviceConnectedSuccess() {
        if (!hasDiscoverService) {
            return
        }

        val timeDiff = System.currentTimeMillis() - startConnectTime
        // Example: an MTU reply 13000 ms after connectBle gives 13000 > 12000, so no callback is
        // registered and onConnectFail is sent.
        val isTimeoutBLE = timeDiff > CONNECT_TIME_OUT

        if (!isTimeoutBLE) {
            // 已注册过的监听先移除再重新注册
            val msgListenerKey =
                "${targetDeviceAddress!!}-${targetService!!.uuid}-${targetNotifyCharacteristic!!.uuid}"
            // A key already present is removed and re-added with a fresh registration, so a
            // reconnect to the same device never stacks two notify callbacks.
            if (!msgListenerSet.contains(msgListenerKey)) {
                bleClient.addMsgCallback(
                    targetDeviceAddress!!,
                    targetService!!.uuid.toString(),
                    targetNotifyCharacteristic!!.uuid.toString()
                ) { parseResponse(it) }
                msgListenerSet.add(msgListenerKey)
            } else {
                msgListenerSet.remove(msgListenerKey)
                bleClient.removeMsgCallback(
                    targetDeviceAddress!!,
                    targetService!!.uuid.toString(),
                    targetNotifyCharacteristic!!.uuid.toString()
                )
                bleClient.addMsgCallback(
                    targetDeviceAddress!!,
                    targetService!!.uuid.toString(),
                    targetNotifyCharacteristic!!.uuid.toString()
                ) { parseResponse(it) }
                msgListenerSet.add(msgListenerKey)
            }

            bleConnectCallback?.onConnectSuccess()
        }

        if (isTimeoutBLE) {
            Log.i(TAG, "连接超时！！主动断开连接！！连接耗时：$timeDiff")
            lastState = BleConnectStatus.CONNECT_FAIL
            commandDisconnectBle()
            bleConnectCallback?.onConnectFail()
        }
    }

    /**
     * Listener for connection results and incoming data; every method is called on the main
     * thread, because the client callbacks feed into the handler chain.
     */
    interface BleConnectCallback {
        @Keep
        fun onConnectSuccess()

        @Keep
        fun onConnectFail()

        @Keep
        fun onNotify(data: ByteArray)

        /**
         * The calls in this class always pass false.
         */
        @Keep
        fun onDeviceDisconnect(isManual: Boolean)
    }

    /**
     * Receives each newly accepted scan result once per scan.
     */
    interface ScanBleResultCallback {
        @Keep
        fun onResult(data: BleDevice)
    }

    /**
     * Always releases the target connection, but reports onDeviceDisconnect only when the last
     * known state was CONNECT_SUCCESS, so a failed or pending connect produces no event.
     */
    fun bluetoothIsOff() {
        disconnectBle(null)
        if (lastState != BleConnectStatus.CONNECT_SUCCESS) {
            Log.i(TAG, "bluetoothIsOff, lastState is not connect_success, skip deviceDisconnected")
            return
        }
        lastState = BleConnectStatus.DISCONNECTED
        bleConnectCallback?.onDeviceDisconnect(false)
    }





}
