/*
 * Drives a firmware upgrade of a BLE accessory over a GATT write/notify characteristic pair, from
 * scanning and connecting through bootloader entry, chunked transfer, a result check and reboot.
 * Control moves as a chain of main-looper Handler messages: each step posts the next command code,
 * and the handler callback runs that step and records its code in commandAction. Connection, MTU
 * and service events come back through BleClient callbacks. Once a connection is accepted, every
 * notification goes to parseResponse, which picks the next step from the response's action byte.
 * All steps share the target device, characteristics, part counters and upgrading flag, and
 * initSession must run before any connect because the stored Application is read with !!.
 */
package com.cyvizo.xcs.ble

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.cyvizo.xble.client.BleClient
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.impl.PlainTextProtocol
import com.cyvizo.xcs.ble.util.BleAccessorySessionCallback
import com.cyvizo.xcs.ble.util.InstructionUtil
import com.cyvizo.xcs.ble.util.f0f7.F0F7Instruction

import java.io.IOException
import java.util.zip.CRC32

import kotlin.experimental.and

@SuppressLint("MissingPermission")
class BleAccessoryUpgradeSession {
    companion object {
        private val TAG: String = BleAccessoryUpgradeSession::class.java.simpleName
        /**
         * Scan results with RSSI below this value in dBm are rejected by filterScanResult, so -96
         * fails and -95 passes.
         */
        const val RSSI_LEVEL = -95
        /**
         * Connect budgets in milliseconds: 11500 for a first connect and 14500 for a reconnect,
         * measured from startConnect or reConnect to the MTU callback.
         */
        const val CONNECT_TIME_OUT = 115 * 100
        const val RECONNECT_TIME_OUT = 145 * 100
        /**
         * Message codes for the handler. commandAction takes each dispatched code, and
         * parseResponse compares it against COMMAND_EXECUTE_COMMAND and COMMAND_ENTER_BOOT_LOADER.
         */
        private const val COMMAND_START_CONNECT = 4
        private const val COMMAND_OPEN_NOTIFY = 6
        private const val COMMAND_QUERY_ID = 7
        private const val COMMAND_ENTER_BOOT_LOADER = 9
        private const val COMMAND_QUERY_FILE_TRANSFER_RESULT = 10
        private const val COMMAND_REBOOT = 11
        private const val COMMAND_REQUEST_MTU = 12
        private const val COMMAND_RETRY_CONNECT = 13
        private const val COMMAND_DISCOVER_SERVICE = 14
        private const val COMMAND_EXECUTE_COMMAND = 15
        private const val COMMAND_STOP_SCAN = 16
        private const val FILE_HEADER_TRANSFER = 1
        private const val FILE_TRANSFER = 2
        /**
         * commandRetryConnect schedules at most this many retries before it resets the counter and
         * stops.
         */
        const val MAX_RETRY_CONNECT_TIME = 5
        const val TYPE_UNKNOWN = -1

        //编程器
        const val TYPE_45 = 0x45
        const val TYPE_46 = 0x46

        /**
         * Kept in the companion object, so every session shares it and the last initSession call
         * decides which Application the scan and connect calls use.
         */
        private var APPLICATION: Application? = null
        private const val TARGET_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
        private const val TARGET_WRITE_CHARACTERISTIC_UUID =
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
        private const val TARGET_NOTIFY_CHARACTERISTIC_UUID =
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
        /**
         * Expected text in bytes 9..10 of the scan record, compared case-insensitively.
         */
        const val MK_PREFIX = "MK"
        /**
         * Default model and sub-model bytes sent in the enter-bootloader command until
         * startConnect or reConnect overrides them.
         */
        const val MODEL_TYPE_73 = 0x73
        const val MODEL_SUB_TYPE_60 = 0x60
        const val MODEL_SUB_TYPE_63 = 0x63

    }

    /**
     * Created on first use and wired to this session's scan, MTU, service-discovery and connection
     * callbacks, so those events re-enter the step chain through requestMtuSuccess,
     * serviceDiscovered and connectionCallback.
     */
    private val bleClient: BleClient by lazy {
        BleClient.Builder().setTransferProtocol(PlainTextProtocol())
            .setScanConfiguration(ScanConfiguration(scanCallback, settings = ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT).build()))
            .setOnMtuChange { deviceAddress, mtu ->
                requestMtuSuccess(deviceAddress, mtu)
            }.setOnServiceDiscoveredCallback { _, serviceList ->
                serviceDiscovered(serviceList)
            }.setOnConnectionCallback(connectionCallback).build()
    }

    private val connectionCallback: ConnectionCallback by lazy {
        object : ConnectionCallback {
            /**
             * Drives lastState. A connected state always proceeds to service discovery. A
             * non-connected state counts as a failed attempt (and retries) only while CONNECTING,
             * and as a disconnect only after CONNECT_SUCCESS. In any other state it is ignored, so
             * repeated disconnect events do not report twice.
             */
            override fun onConnectionChange(
                deviceAddress: String,
                isSuccess: Boolean,
                isConnected: Boolean,
                state: Int
            ) {
                Log.i(TAG, "onConnectionChangeSession: $isSuccess, $isConnected $state")
                if (state == STATE_CONNECTED) {
                    Log.i(TAG, "连接成功！！")
                    lastState = BleConnectStatus.CONNECT_SUCCESS
                    // Relies on targetDevice having been set by a scan hit or an earlier connect;
                    // a connected event with a null targetDevice throws here.
                    deviceConnected(targetDevice!!)
                } else {
                    if (lastState == BleConnectStatus.CONNECTING) {
                        lastState = BleConnectStatus.CONNECT_FAIL
                        commandRetryConnect()
                    } else if (lastState == BleConnectStatus.CONNECT_SUCCESS) {
                        lastState = BleConnectStatus.DISCONNECTED
                        deviceDisconnected()
                    }
                }
            }

            override fun onConnecting(deviceAddress: String) {
                Log.i(TAG, "onConnecting")
                lastState = BleConnectStatus.CONNECTING
            }

        }
    }

    private var targetDevice: BluetoothDevice? = null
    private var targetService: BluetoothGattService? = null
    private var targetWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var targetNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Chunk counters for the transfer. allPart is the number of 64-byte chunks and curPart is the
     * next chunk index, starting at zero.
     */
    private var allPart = 0
    private var curPart = 0
    private var retryConnectTime = 0
    /**
     * True while reconnecting to a known device. In that mode scan results are ignored, and
     * retries connect directly instead of scanning again.
     */
    internal var reConnect = false
    /**
     * Set by startUpgrade and cleared by reboot, startConnect and reConnect. While false, header
     * and chunk sends are skipped; while true, a disconnect is reported as a transfer failure.
     */
    private var upgrading = false
    private var bleAccessorySessionCallback: BleAccessorySessionCallback? = null
    /**
     * Set when connecting starts; deviceConnectedSuccess subtracts it from the current time to
     * apply the connect timeout.
     */
    private var startConnectTime = 0L


    /**
     * Accessory id byte that a scan record must match. It is also the first byte of every upgrade
     * command and the prefix expected in responses.
     */
    private var upgradeType = TYPE_45//不同编程器的id
    private var upgradeModelType = MODEL_TYPE_73
    private var upgradeSubModelType = MODEL_SUB_TYPE_60

    private var targetDeviceMac = ""
    var firmware = ByteArray(0)
    /**
     * The chunk command most recently built by the FILE_TRANSFER step.
     */
    private var curBytes = ByteArray(0)
    /**
     * -1 means no pending external command; otherwise it holds the code of the last handler
     * message dispatched, or COMMAND_EXECUTE_COMMAND while executeCommand awaits a reply.
     */
    private var commandAction = -1

    /**
     * Starts as CONNECTING and is then updated only by the connection callback and bluetoothIsOff.
     * reConnect reads it to skip reconnecting when the link never dropped.
     */
    internal var lastState = BleConnectStatus.CONNECTING

    /**
     * Clears device, characteristic and transfer state and stores the callback. It leaves
     * lastState, reConnect and retryConnectTime untouched.
     */
    fun initSession(
        application: Application,
        bleAccessorySessionCallback: BleAccessorySessionCallback
    ) {
        APPLICATION = application
        targetDevice = null
        targetService = null
        targetWriteCharacteristic = null
        targetNotifyCharacteristic = null
        allPart = 0
        curPart = 0
        curBytes = ByteArray(0)
        upgrading = false
        this.bleAccessorySessionCallback = bleAccessorySessionCallback
    }

    @SuppressLint("CheckResult")
    internal fun commandStartConnect() {
        handler.sendEmptyMessageDelayed(COMMAND_START_CONNECT, 500)
    }


    /**
     * Returns the matched type byte, or -1 when the signal is too weak, the record text is not MK,
     * or the type differs from upgradeType. For example, with upgradeType 0x45, a record with RSSI
     * -80, text "mk" and byte 11 equal to 0x45 returns 0x45.
     */
    internal fun filterScanResult(scanResult: ScanResult): Int {
        val scanRecordBytes = scanResult.scanRecord!!.bytes
        val bleType = scanRecordBytes.sliceArray(9..10).decodeToString()
        val rssi = scanResult.rssi
        if (rssi < RSSI_LEVEL) {
            return -1
        }
        if (bleType.uppercase() != MK_PREFIX) {
            return -1
        }
        val deviceType = scanRecordBytes[11].toInt()
        if (deviceType != upgradeType) {
            return -1
        }
        Log.i(TAG, "DeviceFound:" + scanResult.device.address)
        return deviceType
    }

    internal fun deviceFound(bleDevice: BluetoothDevice, type: Int) {
        targetDevice = bleDevice
        targetDeviceMac = bleDevice.address
    }

    /**
     * With no device, logs a warning and returns. When reconnecting, it scans for 1.5 s before
     * connecting to the stored address; otherwise it connects at once.
     */
    @SuppressLint("CheckResult")
    private fun connectDevice(bleDevice: BluetoothDevice?) {
        if (bleDevice == null) {
            Log.w(TAG, "bleDevice is null")
            return
        }
        //重连时先扫描一下，再连接设备
        if (reConnect) {
            bleClient.startScan(APPLICATION!!)
            handler.postDelayed({
                bleClient.stopScanning()
                bleClient.connectToDevice(APPLICATION!!, bleDevice.address)
            }, 1500)

        } else {
            bleClient.connectToDevice(APPLICATION!!, bleDevice.address)
        }
    }

    @SuppressLint("CheckResult")
    internal fun deviceConnected(bleDevice: BluetoothDevice) {
        targetDevice = bleDevice
        commandDiscoverService()
    }

    /**
     * The 500 ms, 1000 ms and 500 ms delays before discovery, notify and MTU space out successive
     * GATT operations so that each one starts only after the previous one was issued.
     */
    private fun commandDiscoverService() {
        handler.sendEmptyMessageDelayed(COMMAND_DISCOVER_SERVICE, 500)
    }

    private fun discoverService() {
        Log.i(TAG, "discoverService")

        bleClient.discoverServices(targetDeviceMac)
    }

    /**
     * Keeps the target service and its write and notify characteristics, comparing UUID strings
     * case-insensitively. The chain continues to open notify only when the notify characteristic
     * was found; without it, connecting stalls at this point with only a log.
     */
    internal fun serviceDiscovered(serviceList: List<BluetoothGattService>) {
        Log.i(TAG, "serviceDiscovered")
        serviceList.forEach { service ->
            if (service.uuid.toString().uppercase() == (TARGET_SERVICE_UUID.uppercase())) {
                targetService = service
                val characteristics = service.characteristics
                characteristics.forEach { characteristic ->
                    if (characteristic.uuid.toString()
                            .uppercase() == (TARGET_WRITE_CHARACTERISTIC_UUID.uppercase())
                    ) {
                        targetWriteCharacteristic = characteristic
                    }
                    if (characteristic.uuid.toString()
                            .uppercase() == (TARGET_NOTIFY_CHARACTERISTIC_UUID.uppercase())
                    ) {
                        targetNotifyCharacteristic = characteristic
                    }
                }
                Log.i(
                    TAG,
                    "服务查询结束:$targetService  write:$targetWriteCharacteristic" + "  notify" + targetNotifyCharacteristic
                )
            }
        }
        if (targetNotifyCharacteristic != null) {
            Log.i(TAG, "targetNotifyCharacteristic is not null,open notify")
            commandOpenNotify()
        } else {
            Log.w(TAG, "targetNotifyCharacteristic is null!!!")
        }
    }


    @SuppressLint("CheckResult")
    private fun commandOpenNotify() {
        handler.sendEmptyMessageDelayed(COMMAND_OPEN_NOTIFY, 1000)
    }

    /**
     * Enables notifications on the target characteristic and then schedules the MTU request 500 ms
     * later; the MTU callback is what finishes connecting.
     */
    private fun openNotify() {
        Log.i(TAG, "OpenNotify")
        if (targetNotifyCharacteristic == null) {
            Log.w(TAG, "targetNotifyCharacteristic is null")
            return
        }
        bleClient.enableNotifyCharacteristic(
            targetDeviceMac,
            targetService?.uuid.toString(),
            targetNotifyCharacteristic?.uuid.toString()
        )
        commandRequestMtu()
    }

    private fun commandRequestMtu() {
        handler.sendEmptyMessageDelayed(COMMAND_REQUEST_MTU, 500)
    }

    private fun requestMtu() {
        Log.i(TAG, "requestMtu")
        // Requests a 512-byte MTU; the value the peer grants is only logged in requestMtuSuccess.
        bleClient.requestMtu(targetDeviceMac, 512);

    }

    internal fun requestMtuSuccess(deviceAddress: String, mtu: Int) {
        Log.i(TAG, "onMtuSuccess: $deviceAddress, $mtu")
        deviceConnectedSuccess()
    }

    /**
     * Success is reported and notifications are routed to parseResponse only within the time
     * budget. For example, a first connect that takes 12000 ms exceeds 11500, so the session
     * disconnects without any success callback and without registering the message callback.
     */
    private fun deviceConnectedSuccess() {
        retryConnectTime = 0
        val connectTime = System.currentTimeMillis() - startConnectTime
        val timeOut =
            ((if (reConnect) connectTime > RECONNECT_TIME_OUT else connectTime > CONNECT_TIME_OUT))

        if (!timeOut) {
            if (reConnect) {
                bleAccessorySessionCallback?.onReconnectSuccess()
            } else {
                bleAccessorySessionCallback?.onConnectSuccess()
            }
        }
        if (timeOut) {
            Log.i(TAG, "连接超时！！主动断开连接！！连接耗时：" + connectTime)
            disconnect()
        } else {
            bleClient.addMsgCallback(
                targetDeviceMac,
                targetService?.uuid.toString(),
                targetNotifyCharacteristic?.uuid.toString()
            ) {
                parseResponse(it)
            }
        }
    }

    /**
     * Reports a failed transfer if one was running, drops the GATT references and notifies the
     * status change. targetDevice and targetDeviceMac are kept so that reConnect can reuse them.
     */
    internal fun deviceDisconnected() {
        Log.i(TAG, "设备断开连接！！")

        if (upgrading) {
            bleAccessorySessionCallback?.onFileTransferFail()
        }
        targetService = null
        targetWriteCharacteristic = null
        targetNotifyCharacteristic = null
        bleAccessorySessionCallback?.onConnectStatusChanged(false)
    }

    /**
     * Timer that ends a scan after 8 s if no matching device stops it first; stopScan removes the
     * pending message.
     */
    @SuppressLint("CheckResult")
    private fun commandStopScan() {
        handler.sendEmptyMessageDelayed(COMMAND_STOP_SCAN, 8 * 1000)
    }

    internal fun stopScan() {
        handler.removeMessages(COMMAND_STOP_SCAN)
        if (BtSettingHelper.isBluetoothEnable(APPLICATION!!)) {
            bleClient.stopScanning()
        } else {
            Log.w(TAG, "StopScan fail,Bluetooth is not enable")
        }
    }

    /**
     * Retries every 2 s. After five retries the counter resets to zero and nothing more is
     * scheduled, and no callback reports the give-up.
     */
    internal fun commandRetryConnect() {
        if (retryConnectTime < MAX_RETRY_CONNECT_TIME) {
            Log.i(TAG, "连接重试，次数：" + retryConnectTime)
            retryConnectTime++
            handler.sendEmptyMessageDelayed(COMMAND_RETRY_CONNECT, 2000)
        } else {
            Log.i(TAG, "连接重试，已达最大次数，不在重试！！")
            retryConnectTime = 0
        }
    }

    private val scanCallback: ScanCallback by lazy {
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                Log.i(TAG, "onScanResult:" + result?.device?.address)
                super.onScanResult(callbackType, result)
                // During a reconnect the scan only runs for 1.5 s before connecting to the stored
                // address, so results are not acted on.
                if (reConnect) {
                    Log.w(TAG, "ReConnect Scan,ignore")
                    return
                }
                if (result == null) {
                    return
                }
                // On a match, it stores the device, stops scanning and connects 500 ms later;
                // further matches before the scan stops repeat these steps.
                val targetDeviceType = filterScanResult(result)
                if (targetDeviceType != -1) {
                    Log.i(TAG, "find device: $result")
                    deviceFound(result.device, targetDeviceType)
                    stopScan()
                    commandStartConnect()
                }
            }
        }
    }

    /**
     * receivedAction is byte 2 as a hex string, or empty for responses of two bytes or fewer.
     * While an external command is pending, every response goes to onExecuteCmdResult except those
     * whose action is 15, which are dropped as generic replies. Otherwise the action selects the
     * upgrade step, and the payload handed on excludes the last byte.
     */
    private fun parseResponse(response: ByteArray) {
        val receivedAction=if (response.size > 2) InstructionUtil.toHexString(response.sliceArray(2..2),"") else ""
        if (commandAction == COMMAND_EXECUTE_COMMAND) {
            Log.i(TAG, "执行命令结果:" + InstructionUtil.toHexString(response, " "))
            if(receivedAction=="15"){
                Log.i(TAG,"执行外部命令，忽略15通用回复包")
                return
            }
            bleAccessorySessionCallback?.onExecuteCmdResult(response)
            commandAction = -1
            return
        }

        Log.i(TAG, "Notify response:" + InstructionUtil.toHexString(response, " "))

        if (response.size < 4) {
            Log.w(TAG, "unknown response")
            return
        }

        when (receivedAction) {
            "10" -> {
                // Bytes 1..2 must be the accessory id followed by 10, for example "4510" when
                // upgradeType is 0x45. The payload then starts at byte 3.
                val deviceType = InstructionUtil.toHexString(response.sliceArray(1..2), "")
                //这里返回数据比较有规律，如果有更复杂的情况，需要更细致的规则
                if (deviceType == "%02x".format(upgradeType) + "10") {
                    parseQueryIdResponse(response.sliceArray(3..(response.size - 2)))
                }
            }

            "15" -> {
                val deviceType = InstructionUtil.toHexString(response.sliceArray(1..2), "")
                //这里返回数据比较有规律，如果有更复杂的情况，需要更细致的规则
                if (deviceType == "%02x".format(upgradeType) + "15") {
                    // A 15 reply counts as the bootloader answer only when the last dispatched
                    // message was the enter-bootloader command.
                    if (commandAction == COMMAND_ENTER_BOOT_LOADER) {
                        parseEnterBootLoaderResponse(response.sliceArray(3..(response.size - 2)))
                    } else {
                        Log.i(TAG, "忽略15通用回复包")
                    }
                }
            }

            "61" -> {
                // Bytes 1..3 are the id, 61 and a sub-action: 07 for transfer acks, 08 for the
                // result query and 05 for bootloader entry. For 07, bytes 4..5 equal to 0000 mark
                // the header ack, because the header goes out with offset 0 and chunks are
                // numbered from 1.
                val deviceType = InstructionUtil.toHexString(response.sliceArray(1..3), "")
                if (deviceType == "%02x".format(upgradeType) + "6107") {
                    if (InstructionUtil.toHexString(response.sliceArray(4..5), "") == "0000") {
                        //是文件头部响应内容
                        parseTransferFileHeaderResponse(response.sliceArray(4..(response.size - 2)))
                    } else {//是小部分文件内容
                        parseTransferFilePartResponse(response.sliceArray(4..(response.size - 2)))
                    }
                } else if (deviceType == "%02x".format(upgradeType) + "6108") {
                    parseQueryFileTransferResultResponse(response.sliceArray(4..(response.size - 2)))
                } else if (deviceType == "%02x".format(upgradeType) + "6105") {
                    parseEnterBootLoaderResponse(response.sliceArray(4..(response.size - 2)))
                }
            }

            else -> {

            }
        }

    }


    private fun commandQueryId() {
        handler.sendEmptyMessage(COMMAND_QUERY_ID)
    }

    private fun queryId() {
        Log.i(TAG, "queryId")
        val queryIdData = genQueryIdData()
        bleClient.sendByteArray(
            queryIdData,
            targetDeviceMac,
            targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }


    /**
     * A model and sub-model of 0 and 0 means the accessory is already in bootloader mode, so the
     * header goes out directly; any other value first sends the enter-bootloader command.
     */
    private fun parseQueryIdResponse(dataResponse: ByteArray) {
        val modelType = dataResponse[0].toUByte()
        val subModelType = dataResponse[1].toUByte()
        Log.i(TAG, "query id success")
        if (modelType.toInt() == 0 && subModelType.toInt() == 0) {
            Log.w(TAG, "当前已经在bootloader模式");
            commandTransferFileHeader();
        } else {
            commandEnterBootLoader()
        }
    }


    private fun commandEnterBootLoader() {
        handler.sendEmptyMessageDelayed(COMMAND_ENTER_BOOT_LOADER, 500)
    }

    private fun enterBootLoader() {
        Log.i(TAG, "enterBootLoader")
        val enterBootLoaderData = genEnterBootLoaderData()
        bleClient.sendByteArray(
            enterBootLoaderData,
            targetDeviceMac,
            targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * Accepts a result of 0x0f or 1 and waits 8 s before sending the file header. On failure it
     * only logs, so the upgrade stops without a callback.
     */
    private fun parseEnterBootLoaderResponse(dataResponse: ByteArray) {
        val result = dataResponse[0].and(255.toByte()).toInt()
        if (result == 0x0f || result == 1) {
            Log.i(TAG, "enter boot loader success")
            handler.postDelayed({ commandTransferFileHeader() }, 8000)
        } else {
            Log.w(TAG, "enter boot loader failure")
        }
    }


    private fun commandTransferFileHeader() {
        handler.sendEmptyMessageDelayed(FILE_HEADER_TRANSFER, 500)
    }

    /**
     * Skipped unless startUpgrade has set upgrading, so a delayed header message after a reboot or
     * a new connect sends nothing.
     */
    private fun transferFileHeader() {
        if(!upgrading){
            Log.w(TAG,"not upgrading,ignore transfer file header")
            return
        }
        val fileTransHeader = genFileHeaderData()
        bleClient.sendByteArray(
            fileTransHeader,
            targetDeviceMac,
            targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }


    /**
     * Byte 2 of the payload, which is response byte 6, must be 1. Any other value ends the upgrade
     * with onFileTransferFail.
     */
    private fun parseTransferFileHeaderResponse(dataResponse: ByteArray) {
        if (dataResponse[2].toInt() == 1) {
            Log.i(TAG, "file header transfer Success!!")
            startTransferFile()

        } else {
            Log.w(
                TAG,
                "file header transfer failure: " + InstructionUtil.toHexString(dataResponse, " ")
            )
            bleAccessorySessionCallback?.onFileTransferFail()
        }
    }


    /**
     * Ceiling division into 64-byte chunks. For example, 130 bytes gives 2 full chunks plus 1
     * partial chunk, so allPart is 3. An empty firmware gives 0, and the chain goes straight to
     * the result query.
     */
    private fun startTransferFile() {
        curPart = 0
        allPart =
            firmware.size / 64 + (if (firmware.size % 64 != 0) 1 else 0)
        commandTransferFile()
    }

    private fun commandTransferFile() {
        handler.sendEmptyMessage(FILE_TRANSFER)
    }

    private fun transferFilePart(partFileByteArray: ByteArray) {
        if(!upgrading){
            Log.w(TAG,"not upgrading,ignore transfer file part")
            return
        }
        Log.i(TAG, "transferFilePart")
        bleClient.sendByteArray(
            partFileByteArray,
            targetDeviceMac,
            targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * Each ack of 1 advances curPart and reports progress as curPart/allPart*100, so the first of
     * 3 parts reports about 33.3. Any other value stops with onFileTransferFail and sends no
     * retry.
     */
    private fun parseTransferFilePartResponse(dataResponse: ByteArray) {
        if (dataResponse[2].toInt() == 1) {
            Log.i(TAG, "file transfer success: curPart:$curPart allPart:$allPart")
            curPart++
            bleAccessorySessionCallback?.onFileTransferProcess((curPart.toFloat() / allPart.toFloat()) * 100F)
            commandTransferFile()
        } else {
            Log.w(
                TAG,
                "file transfer failure: " + InstructionUtil.toHexString(
                    dataResponse,
                    " "
                ) + "  curPart:" + curPart + " allPart:" + allPart
            )
            bleAccessorySessionCallback?.onFileTransferFail()
        }
    }

    private fun commandQueryFileTransferResult() {
        handler.sendEmptyMessageDelayed(COMMAND_QUERY_FILE_TRANSFER_RESULT, 500)
    }

    private fun queryFileTransferResult() {
        Log.i(TAG, "queryFileTransferResult")
        val queryFileTransferResultData = genQueryFileTransferResultData()
        bleClient.sendByteArray(
            queryFileTransferResultData,
            targetDeviceMac,
            targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * Only a first payload byte of 1 leads to reboot. Any other value only logs, so no success or
     * failure callback follows.
     */
    private fun parseQueryFileTransferResultResponse(dataResponse: ByteArray) {
        if (dataResponse[0].toInt() == 1) {
            Log.i(TAG, "query file transfer result success")
            commandReboot()
        } else {
            Log.w(TAG, "query file transfer result failure")
        }

    }


    private fun commandReboot() {
        handler.sendEmptyMessageDelayed(COMMAND_REBOOT, 500)
    }

    /**
     * Clears upgrading before sending, so a disconnect caused by the reboot is not reported as a
     * transfer failure. Success is reported 4.5 s after the reboot command is sent.
     */
    private fun reboot() {
        Log.i(TAG, "reboot")
        val rebootData = genRebootData()
        upgrading = false
        bleClient.sendByteArray(
            rebootData,
            targetDeviceMac,
            targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
        handler.postDelayed({ bleAccessorySessionCallback?.onFileTransferSuccess() }, 4500)
    }


    /**
     * Also recomputes allPart with the same ceiling division as startTransferFile. The header
     * carries offset 0, the firmware size and its CRC-32 over the whole image.
     */
    private fun genFileHeaderData(): ByteArray {
        val fileSize = firmware.size
        allPart = fileSize / 64
        if (fileSize % 64 != 0) {
            allPart++
        }
        Log.i("checkTransferFilePartResult ", "partResult: $allPart")
        //计算校验码
        val crc32 = calculateByteArrayCRC32(firmware)
        Log.i("getFileHeaderCommandContent", "getFileHeaderCommandContent: $fileSize crc:$crc32")
        return F0F7Instruction.build {
            addData(upgradeType.toByte()) //编程器ID
            addData(0x61)// 子协议模式
            addData(0x07)// 动作
            addMinShortData8to7(0)// 文件偏移
            addData8to7(fileSize)// 文件大小
            addData8to7(crc32)// 校验码
        }.bytes


    }


    /**
     * Builds one chunk: part 2 of a 130-byte image covers bytes 128 until min(192, 130), which is
     * 2 bytes. The chunk number is part+1, and the length field is twice the byte count, so a full
     * chunk sends 128. A part at or past allPart is only logged; its start index then lies beyond
     * the image, and sliceArray throws.
     */
    private fun genPartFileData(
        fileByteArray: ByteArray,
        part: Int,
        maxLength: Int = 64
    ): ByteArray {
        if (part >= allPart) {
            Log.w(TAG, "startIndex($part) >= allPart($allPart)")
        }
        val startIndex = part * maxLength
        val endIndex =
            if (startIndex + maxLength > fileByteArray.size) fileByteArray.size else (startIndex + maxLength)

        val fileBytes = fileByteArray.sliceArray(startIndex until endIndex)

        return F0F7Instruction.build {
            addData(upgradeType.toByte())//编程器ID
            addData(0x61)// 子协议模式
            addData(0x07)// 动作
            addMinShortData8to7((part + 1).toShort())
            addMinShortData8to7((fileBytes.size * 2).toShort())// 数据长度乘以2
            fileBytes.forEach { addData8to7(it) }
        }.bytes
    }

    private fun genQueryIdData(): ByteArray {
        return F0F7Instruction.build {
            // The query uses 0xff in the id position, but the reply is still matched against
            // upgradeType.
            addData(0xff.toByte())
            addData(0x10) // 子协议模式
            addData(0x00)
        }.bytes
    }

    private fun genEnterBootLoaderData(): ByteArray {
        return F0F7Instruction.build {
            addData(upgradeType.toByte())//编程器ID
            addData(0x61)// 子协议模式
            addData(0x05)// 动作
            addData(upgradeModelType.toByte())
            addData(upgradeSubModelType.toByte())
        }.bytes
    }

    private fun genQueryFileTransferResultData(): ByteArray {
        return F0F7Instruction.build {
            addData(upgradeType.toByte())//编程器ID
            addData(0x61)// 子协议模式
            addData(0x08)// 动作
        }.bytes
    }

    private fun genRebootData(): ByteArray {
        return F0F7Instruction.build {
            addData(upgradeType.toByte())//编程器ID
            addData(0x11)// 子协议模式
        }.bytes
    }

    /**
     * Returns the standard CRC-32 of the whole array as a non-negative Long holding the 32-bit
     * value.
     */
    private fun calculateByteArrayCRC32(byteArray: ByteArray): Long {
        val crc32 = CRC32()
        try {
            crc32.update(byteArray)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return crc32.value
    }


    /**
     * 连接设备
     */
    fun startConnect(type: Int, modelType: Int, modelSubType: Int) {
        // Resets the flags and retry count for a first connect and starts an 8-second scan; the
        // model bytes stored here are used later by genEnterBootLoaderData.
        Log.i(TAG, "startConnect")
        startConnectTime = System.currentTimeMillis()

        this.upgradeType = type
        upgradeModelType = modelType
        upgradeSubModelType = modelSubType

        upgrading = false
        retryConnectTime = 0
        reConnect = false
        findDevice()
    }

    /**
     * 重连设备
     */
    fun reConnect(type: Int, modelType: Int, modelSubType: Int) {
        Log.i(TAG, "reConnect")
        startConnectTime = System.currentTimeMillis()
        this.upgradeType = type
        upgradeModelType = modelType
        upgradeSubModelType = modelSubType

        upgrading = false
        retryConnectTime = 0
        reConnect = true
        // If no disconnect has been seen since the last success, reports success at once without
        // touching the link; otherwise it connects to the stored device after 1 s.
        if (lastState == BleConnectStatus.CONNECT_SUCCESS) {
            Log.i(TAG, "已经连接成功，没有断开连接，不需要重连")
            bleAccessorySessionCallback?.onReconnectSuccess()
            return
        }
        handler.postDelayed({ connectDevice(targetDevice) }, 1000)
    }

    /**
     * 执行命令
     */
    fun executeCommand(cmd: ByteArray) {
        Log.i(TAG, "executeCommand:" + InstructionUtil.toHexString(cmd, " "))
        // A posted Runnable bypasses the handler callback, so commandAction here is set only by
        // this block. The next non-15 notification is then delivered to onExecuteCmdResult, which
        // resets it to -1.
        handler.postDelayed({
            commandAction = COMMAND_EXECUTE_COMMAND
            bleClient.sendByteArray(
                cmd,
                targetDeviceMac,
                targetService?.uuid.toString(),
                targetWriteCharacteristic?.uuid.toString()
            )
        }, 300)
    }

    /**
     * 开始固件升级
     */
    fun startUpgrade(firmware: ByteArray) {
        // Assumes the session is connected and its characteristics are known; the chain starts
        // with the ID query.
        upgrading = true
        this@BleAccessoryUpgradeSession.firmware = firmware
        commandQueryId()
    }

    /**
     * 断开设备
     */
    fun disconnect() {
        Log.i(TAG, "disConnect device")
        targetDevice?.let { bleClient.disconnectDevice(it) }
    }

    /**
     * 取消扫描
     */
    fun cancelScan(isConnecting: Boolean) {
        Log.i(TAG, "cancelScan")
        stopScan()
        // When a connect is in progress, it also drops the link, cancels any pending retry and
        // reports the exit to the callback.
        if (isConnecting) {
            disconnect()
            handler.removeMessages(COMMAND_RETRY_CONNECT)
            bleAccessorySessionCallback?.onExitConnect()
        }
    }


    /**
     * Always requests a disconnect. The disconnected state change and its callbacks happen only
     * when the session had reached CONNECT_SUCCESS.
     */
    fun bluetoothIsOff() {
        disconnect()
        //连接未成功时，跳过设备断开连接的逻辑
        if (lastState != BleConnectStatus.CONNECT_SUCCESS) {
            Log.i(TAG, "bluetoothIsOff, lastState is not connect_success, skip deviceDisconnected")
            return
        }
        lastState = BleConnectStatus.DISCONNECTED
        deviceDisconnected()
    }

    private fun findDevice() {
        bleClient.startScan(APPLICATION!!)
        //扫描的时候，倒计时取消扫描
        commandStopScan()
    }

    /**
     * Runs every step on the main looper and records each message code in commandAction before
     * dispatching it. Messages sent without a Runnable all pass through here, while posted
     * Runnables do not.
     */
    @SuppressLint("HandlerLeak")
    val handler = Handler(Looper.getMainLooper()) {
        commandAction = it.what
        when (it.what) {
            COMMAND_START_CONNECT -> {
                connectDevice(targetDevice)
            }

            COMMAND_STOP_SCAN -> {
                stopScan()
            }

            COMMAND_OPEN_NOTIFY -> {
                openNotify()
            }

            COMMAND_REQUEST_MTU -> {
                requestMtu()
            }

            COMMAND_QUERY_ID -> {
                queryId()
            }

            COMMAND_DISCOVER_SERVICE -> {
                discoverService()
            }

            COMMAND_ENTER_BOOT_LOADER -> {
                enterBootLoader()
            }

            COMMAND_QUERY_FILE_TRANSFER_RESULT -> {
                queryFileTransferResult()
            }

            COMMAND_REBOOT -> {
                reboot()
            }

            FILE_HEADER_TRANSFER -> {
                transferFileHeader()
            }

            // Sends the chunk at curPart until all parts are done, then asks for the transfer
            // result. Each chunk ack posts this message again, so exactly one chunk is in flight
            // at a time.
            FILE_TRANSFER -> {
                if (curPart < allPart) {
                    Log.i(TAG, "transfer file Part curPart=$curPart allPart=$allPart")
                    curBytes = genPartFileData(firmware, curPart)
                    transferFilePart(curBytes)
                } else {
                    Log.w(TAG, "file transfer finish!curPart:$curPart  allPart:$allPart")
                    commandQueryFileTransferResult()
                }
            }

            // A first connect retries by scanning again, while a reconnect goes straight to the
            // stored device.
            COMMAND_RETRY_CONNECT -> {
                if (reConnect) {//重连
                    connectDevice(targetDevice)
                } else {//首次连接
                    findDevice()
                }
            }
        }
        // Returning true marks every message as handled, so the Handler's own handleMessage is
        // never called.
        true
    }


}
