/*
 * Bridges RPC requests to a BLE helper: handle sends scan, connect, disconnect, send-data and
 * stop-scan methods to one BleCommon, and that helper's callbacks report back through IRpcSend as
 * responses, errors or callback events. The event requests didDiscoverDevice, connectStatusChange
 * and didReceiveData are built once, when first needed, and reused for every later event.
 * connectPending ties a connect request to its outcome, so the failure and disconnect paths answer
 * it only while it is still waiting. A Bluetooth state receiver lives from construction until the
 * activity is destroyed, and an adapter turning off is passed on to BleCommon.
 */
package com.cyvizo.xcs.rpc

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.google.gson.JsonArray
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xcs.bleCommon.BleCommon
import com.cyvizo.xcs.bleCommon.BleDevice
import com.cyvizo.xcs.util.TypeUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest

class BleCommonRpc(private val act: FragmentActivity, private val rpcSend: IRpcSend) : IRpc {
    companion object {
        private var TAG = BleCommonRpc::class.java.simpleName
    }

    /**
     * Every command and every callback registration goes through this single helper instance.
     */
    private val bleCommon = BleCommon(act)
    /**
     * Assigned on each scan request and read to build didDiscoverDevice.
     */
    private lateinit var scanRpcRequest: RpcRequest
    private lateinit var sendBluetoothDataRequest: RpcRequest
    /**
     * A connect request must assign this before any connect callback reads it.
     */
    private lateinit var connectRpcRequest: RpcRequest
    /**
     * Set to true when a connect is issued and cleared by the first success, failure or
     * disconnect, or by a parse error.
     */
    private var connectPending = false

    /**
     * These event requests are created on first use and never rebuilt, so later events reuse the
     * first request's id and service.
     */
    private var didDiscoverDevice: RpcRequest? = null
    private var connectStatusChange: RpcRequest? = null
    private var didReceiveData: RpcRequest? = null

    private fun registerBluetoothStateListener() {
        Log.i("BleRpc", "registerBluetoothStateListener")
        BtSettingHelper.registerBluetoothStataReceiver(act, bluetoothStateReceiver)
    }

    private fun unregisterBluetoothStateListener() {
        Log.i("BleRpc", "unregisterBluetoothStateListener")
        BtSettingHelper.unregisterBluetoothStataReceiver(act, bluetoothStateReceiver)
    }

    private val bleConnectCallback = object : BleCommon.BleConnectCallback {
        override fun onConnectSuccess() {
            Log.d(TAG, "==> onConnectSuccess 连接成功")
            connectPending = false
            // The stored connect request gets true first, then a connectStatusChange event with
            // true.
            rpcSend.sendResponse(connectRpcRequest, true)
            if (connectStatusChange == null) {
                // The status event uses a fixed id of 1 and the service "xconfigWifi", unlike the
                // other events, which copy their id and service from a client request.
                connectStatusChange = RpcRequest(
                    1,
                    "xconfigWifi",
                    "connectStatusChange",
                    1,
                    ""
                )
            }
            rpcSend.sendCallback(connectStatusChange!!,true)
        }

        override fun onConnectFail() {
            Log.d(TAG, "==> onConnectFail 连接失败")
            // A failure that arrives when no connect is waiting is ignored.
            if (!connectPending) return
            connectPending = false
            rpcSend.sendError(connectRpcRequest, -1, "连接失败")
        }

        override fun onDeviceDisconnect(connect: Boolean) {
            Log.d(TAG, "==> onDeviceDisconnect 主动断开连接$connect")
            if (connectStatusChange == null) {
                connectStatusChange = RpcRequest(
                    1,
                    "xconfigWifi",
                    "connectStatusChange",
                    1,
                    ""
                )
            }
            // The event carries the flag that BleCommon passed in, not a constant.
            rpcSend.sendCallback(connectStatusChange!!,connect)
            // Answers the connect request only while it is still waiting for a result.
            if (connectPending) {
                connectPending = false
                rpcSend.sendError(connectRpcRequest, -1, "连接失败")
            }
        }

        override fun onNotify(bytes: ByteArray) {
            Log.d(TAG, "==> onNotify 发送指令回复" + bytes.decodeToString())
            if (didReceiveData != null) {
                // Forward bytes as unsigned values
                rpcSend.sendCallback(didReceiveData!!, bytes.map {
                    // Bytes are signed in Kotlin, so masking gives 0..255; for example, byte -1
                    // (0xFF) becomes 255 and 0x10 stays 16.
                    it.toInt() and (0xff)
                })
            }

        }
    }
    private val scanBleResultCallback = object : BleCommon.ScanBleResultCallback {
        override fun onResult(ble: BleDevice) {
            Log.d(TAG, "==> 获取到的蓝牙设备是" + ble)
            if (didDiscoverDevice == null) {
                didDiscoverDevice = RpcRequest(
                    scanRpcRequest.id,
                    scanRpcRequest.service,
                    "didDiscoverDevice",
                    1,
                    scanRpcRequest.params
                )
            }
            // Each device found is sent as its own callback on the shared discovery request.
            rpcSend.sendCallback(didDiscoverDevice!!, ble)
        }
    }

    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "scanBlueToothDevice" -> {
                scanRpcRequest = rpcRequest
                if (didDiscoverDevice == null) {
                    didDiscoverDevice = RpcRequest(
                        scanRpcRequest.id,
                        scanRpcRequest.service,
                        "didDiscoverDevice",
                        1,
                        scanRpcRequest.params
                    )
                }
                bleCommon.setScanBleResultCallback(scanBleResultCallback)
                bleCommon.commandStartScan()
            }

            "connectBlueToothDevice" -> {
                Log.i(TAG, "==>connectBlueToothDevice")
                try {
                    // params must be a JSON array whose first element is the device id; a missing
                    // element or a non-string value throws, and the catch below turns that into an
                    // error reply.
                    val params =
                        InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                    Log.i(TAG, "==>connectBlueToothDevice $params")
                    val deviceId = params[0].asString
                    connectRpcRequest = rpcRequest
                    // Set before connecting, so callbacks fired during commandConnectBle find the
                    // request still waiting.
                    connectPending = true
                    bleCommon.setBleConnectCallback(bleConnectCallback)
                    bleCommon.commandConnectBle(deviceId)

                } catch (e: Exception) {
                    Log.e(TAG, "connectBle error ${e.message}")
                    connectPending = false
                    rpcSend.sendError(rpcRequest, -1, "连接失败")
                }

            }

            "disconnectBlueToothDevice" -> {
                Log.i(TAG, "==>disconnectBlueToothDevice")
                bleCommon.commandDisconnectBle()
                rpcSend.sendResponse(rpcRequest, true)
            }

            "sendBlueToothData" -> {
                sendBluetoothDataRequest = rpcRequest
                if (didReceiveData == null) {
                    didReceiveData = RpcRequest(
                        sendBluetoothDataRequest.id,
                        sendBluetoothDataRequest.service,
                        "didReceiveData",
                        1,
                        ""
                    )
                }
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val first = params[0]
                // Two forms are accepted: an array of numbers, or an object whose values are taken
                // in entry order, so {"a":1,"b":2} gives [1,2].
                val readObject = if (first.isJsonArray) {
                    first.asJsonArray
                } else if (first.isJsonObject) {
                    val toJsonArray = TypeUtil.toJsonArray(first.asJsonObject.entrySet().map { it.value })
                    toJsonArray
                } else {
                    // This returns from handle with neither a response nor an error.
                    return
                }

                val data = ByteArray(readObject.size())
                Log.i(TAG, "==>sendBlueToothData $readObject")
                for (i in 0 until readObject.size()) {
                    // Each number goes through asFloat and toInt, which truncates, then toByte,
                    // which keeps the low 8 bits: 3.7 becomes 3, 255 becomes byte -1 (0xFF), and
                    // 256 becomes 0.
                    data[i] = readObject[i].asFloat.toInt().toByte()
                }
                bleCommon.commandSendCmdData(data)
                // The reply comes once the bytes are handed to BleCommon; any device answer
                // arrives later through onNotify as a didReceiveData event.
                rpcSend.sendResponse(sendBluetoothDataRequest, true)
            }

            "stopScanBlueToothDevice" -> {
                Log.i(TAG, "==>stopScanBlueToothDevice")
                bleCommon.commandStopScan()
                rpcSend.sendResponse(rpcRequest, true)
            }
        }

    }

    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // If the extra is missing, the result is ERROR, which matches neither branch below.
            val state = intent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR
            )
            when (state) {
                BluetoothAdapter.STATE_ON -> {
                    Log.d("BleRpc", "Bluetooth is on")
                }

                BluetoothAdapter.STATE_OFF -> {
                    Log.d("BleRpc", "Bluetooth is off")
                    // Only STATE_OFF is passed to BleCommon; STATE_ON is only logged, and the
                    // turning-on and turning-off states are ignored.
                    bleCommon.bluetoothIsOff()
                }
            }
        }
    }

    /**
     * The state receiver is registered as soon as the object is built, and unregistered when the
     * activity is destroyed.
     */
    init {
        registerBluetoothStateListener()
        // The observer unregisters the receiver on ON_DESTROY, so registration lasts exactly as
        // long as the activity.
        act.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unregisterBluetoothStateListener()
        })
    }
}
