/*
 * Bridges RPC requests to one lazily created BLE accessory upgrade session and answers them, often
 * asynchronously. handle dispatches on the method name. Permission, settings, disconnect and
 * cancelScan reply straight away. startConnect, reconnect, uploadFirmware and sendCmdData store
 * their request in a field, and the session callback later answers that request with a response or
 * progress callbacks. listenConnectStatus keeps its request as a standing subscription for status
 * pushes until disconnect clears it. initSession, which hands the callback to the session, and
 * receiver registration happen only in startConnect, and cancelScan unregisters the receiver.
 */
package com.cyvizo.xcs.rpc

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xcs.ble.BleAccessoryUpgradeSession
import com.cyvizo.xcs.ble.util.BleAccessorySessionCallback
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest

/**
 * Routes RPC methods to one BleAccessoryUpgradeSession. Each asynchronous session callback answers
 * the request that started its operation.
 */
class BleRpc(private val act: FragmentActivity, private val rpcSend: IRpcSend) : IRpc {
    /**
     * Pending connect request. It is answered true on success or false on exit and then set to
     * null, so a later callback cannot answer it a second time.
     */
    private var startConnectRequest: RpcRequest? = null
    /**
     * Standing subscription rather than a one-shot request: each connection-status change is
     * pushed to it with sendCallback while it is set.
     */
    private var listenConnectStatusEventRequest: RpcRequest? = null
    private var uploadFirmwareRequest: RpcRequest? = null
    private var sendCmdDataRequest: RpcRequest? = null
    private var reconnectRequest: RpcRequest? = null
    /**
     * Created on first use, so the same session object serves every request for the life of this
     * BleRpc.
     */
    private val bleAccessoryUpgradeSession: BleAccessoryUpgradeSession by lazy {
        BleAccessoryUpgradeSession()
    }

    /**
     * Single callback object handed to the session in startConnect. Each method answers the stored
     * request that matches its operation and does nothing while that request is null.
     */
    private val bleAccessorySessionCallback = object : BleAccessorySessionCallback {
        override fun onConnectSuccess() {
            Log.i("BleRpc", "onConnectSuccess")
            startConnectRequest?.let { request -> rpcSend.sendResponse(request, true) }
            // A subscriber to listenConnectStatus also gets connected=true, alongside the connect
            // response.
            onConnectStatusChanged(true)
            startConnectRequest = null
        }

        // A failed attempt sends nothing, so startConnectRequest stays set and is answered false
        // only if onExitConnect follows.
        override fun onConnectFail() {
            Log.i("BleRpc", "onConnectFail")
        }

        override fun onExitConnect() {
            Log.i("BleRpc", "onExitConnect")
            startConnectRequest?.let { request ->
                rpcSend.sendResponse(request, false)
                startConnectRequest = null
            }
        }

        override fun onFileTransferProcess(progress: Float) {
            Log.i("BleRpc", "onFileProcess:$progress")

            // Progress goes out as a callback rather than a response, so the upload request stays
            // open for the final success or failure response.
            uploadFirmwareRequest?.let { request -> rpcSend.sendCallback(request, progress) }
        }

        override fun onFileTransferFail() {
            Log.i("BleRpc", "onFileTransferFail")

            uploadFirmwareRequest?.let { request -> rpcSend.sendResponse(request, false) }
        }

        override fun onFileTransferSuccess() {
            Log.i("BleRpc", "onFileTransferSuccess")

            uploadFirmwareRequest?.let { request -> rpcSend.sendResponse(request, true) }
        }

        // Bytes are widened to unsigned 0..255 before sending, e.g. byte -1 (0xFF) becomes 255,
        // matching how handle builds command bytes from numbers.
        override fun onExecuteCmdResult(result: ByteArray) {
            // 将 ByteArray 转换为 List<Int>
            val intArray = result.map { it.toInt() and 0xFF }

            // 发送响应
            sendCmdDataRequest?.let { request ->
                rpcSend.sendResponse(request, intArray)
            }
        }

        override fun onReconnectSuccess() {
            Log.i("BleRpc", "onReconnectSuccess")
            reconnectRequest?.let { request -> rpcSend.sendResponse(request, true) }
            // A reconnect is also pushed to the status subscriber as connected=true.
            onConnectStatusChanged(true)
        }

        override fun onReconnectFail() {
            Log.i("BleRpc", "onReconnectFail")
            reconnectRequest?.let { request -> rpcSend.sendResponse(request, false) }
        }

        override fun onConnectStatusChanged(connected: Boolean) {
            Log.i("BleRpc", "onConnectStatusChanged:$connected")
            listenConnectStatusEventRequest?.let { request ->
                rpcSend.sendCallback(request, connected)
            }
        }
    }

    /**
     * Turning Bluetooth off notifies the session through bluetoothIsOff. STATE_ON only logs, and
     * other states, including the ERROR default used when the extra is missing, are ignored.
     */
    private var bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

            when (state) {
                BluetoothAdapter.STATE_OFF -> {
                    Log.d("BleRpc", "Bluetooth is off")
                    bleAccessoryUpgradeSession.bluetoothIsOff()
                }

                BluetoothAdapter.STATE_ON -> {
                    Log.d("BleRpc", "Bluetooth is on")

                }
            }
        }
    }

    private fun registerBluetoothStateListener() {
        Log.i("BleRpc", "registerBluetoothStateListener")
        BtSettingHelper.registerBluetoothStataReceiver(act, bluetoothStateReceiver)
    }

    private fun unregisterBluetoothStateListener() {
        Log.i("BleRpc", "unregisterBluetoothStateListener")
        BtSettingHelper.unregisterBluetoothStataReceiver(act, bluetoothStateReceiver)
    }


    /**
     * Unknown method names fall through and get no response. The byte-array methods expect params
     * to be a JSON array whose first element is itself an array of numbers.
     */
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "uploadFirmware" -> {
                var firmware =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var firmwareResult = firmware[0] as JsonArray
                // Each number is read as a float, truncated to Int and then to Byte, keeping the
                // low 8 bits: 255.0 becomes 255 and then byte -1 (0xFF), so the values 0..255 map
                // onto all byte values.
                val firmwareByteArray = ByteArray(firmwareResult.size()) {
                    firmwareResult[it].asFloat.toInt().toByte()
                }
                // Stored before startUpgrade, so progress or result callbacks fired during the
                // call already find the request.
                uploadFirmwareRequest = rpcRequest
                bleAccessoryUpgradeSession.startUpgrade(firmwareByteArray)
            }

            "isGrantedBluetoothPermission" -> {
                XcsPermissionUtil.isGrantedBluetoothPermission(act) {
                    // Answers with code 0 for granted and -1 otherwise, whereas
                    // grantBluetoothPermission replies with the raw boolean.
                    rpcSend.sendResponse(rpcRequest, if (it) 0 else -1)
                }
            }

            "openBluetoothSettingsPage" -> {
                // Opens the settings screen and sends no response to this request.
                BtSettingHelper.jumpBluetoothSetting(act)
            }

            "isOpenBluetooth" -> {
                rpcSend.sendResponse(rpcRequest, BtSettingHelper.isBluetoothEnable(act))
            }

            "grantBluetoothPermission" -> {
                XcsPermissionUtil.grantBluetoothPermission(act) {
                    rpcSend.sendResponse(rpcRequest, it)

                }

            }

            "disconnect" -> {
                // Cleared before disconnect, so status changes raised during the disconnect are
                // not pushed to the former subscriber.
                listenConnectStatusEventRequest = null
                bleAccessoryUpgradeSession.disconnect()
                rpcSend.sendResponse(rpcRequest, true)

            }


            "sendCmdData" -> {
                var cmd =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var cmdResult = cmd[0] as JsonArray
                val cmdByteArray = ByteArray(cmdResult.size()) {
                    cmdResult[it].asFloat.toInt().toByte()
                }
                sendCmdDataRequest = rpcRequest
                bleAccessoryUpgradeSession.executeCommand(cmdByteArray)
            }

            "startConnect" -> {
                var params =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Each parameter is a hex string with an optional "0x" prefix, e.g. "0x1A" becomes
                // "1A" and then 26. Text that is not valid hex throws NumberFormatException out of
                // handle.
                val firmwareType = params[0].asString.removePrefix("0x").toInt(16)
                val firmwareModelType = params[1].asString.removePrefix("0x").toInt(16)
                val targetFirmwareVersion = params[2].asString.removePrefix("0x").toInt(16)

                // The request is stored and the receiver registered before initSession and
                // startConnect, so callbacks fired during those calls find the pending request.
                startConnectRequest = rpcRequest
                registerBluetoothStateListener()
                bleAccessoryUpgradeSession.initSession(act.application, bleAccessorySessionCallback)
                bleAccessoryUpgradeSession.startConnect(
                    firmwareType,
                    firmwareModelType,
                    targetFirmwareVersion
                )


            }

            "reconnect" -> {
                var params =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val firmwareType = params[0].asString.removePrefix("0x").toInt(16)
                val firmwareModelType = params[1].asString.removePrefix("0x").toInt(16)
                val targetFirmwareVersion = params[2].asString.removePrefix("0x").toInt(16)
                // Unlike startConnect, this path neither calls initSession nor registers the
                // Bluetooth state receiver.
                reconnectRequest = rpcRequest
                bleAccessoryUpgradeSession.reConnect(
                    firmwareType,
                    firmwareModelType,
                    targetFirmwareVersion
                )
            }

            "listenConnectStatus" -> {
                // Only remembered, with no immediate response; answers arrive later as callbacks
                // from onConnectStatusChanged.
                listenConnectStatusEventRequest = rpcRequest
            }

            "cancelScan" -> {
                // The first parameter is a boolean passed straight to cancelScan as isConnecting;
                // the reply is always true once cancelScan returns.
                unregisterBluetoothStateListener()
                var params =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                var isConnecting = params[0].asBoolean
                bleAccessoryUpgradeSession.cancelScan(isConnecting)
                rpcSend.sendResponse(rpcRequest, true)

            }
        }
    }


}
