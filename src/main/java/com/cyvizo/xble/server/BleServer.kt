/*
 * Runs a BLE peripheral: initServer opens the GATT server and advertiser, addService publishes
 * characteristics, and startAdvertisement makes the device discoverable. Outgoing data is split
 * into packets by the TransferProtocol, and each packet goes out as a notification that blocks the
 * caller until onNotificationSent or a one-second timeout. Each incoming write is acknowledged and
 * passed to the protocol's decodeResult. build sets the protocol's resultListener to
 * ServerMessageReceiveListener, which looks up msgCallbackMap by a device-service-characteristic
 * key. initServer must run before the other methods, and sendToClient also needs a protocol set
 * through the Builder.
 */
package com.cyvizo.xble.server

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.protocol.TransferProtocol
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 *
 * 管理蓝牙信号的发射端，对外提供几个常用方法，包括添加删除Service，添加删除消息监听等
 */
class BleServer private constructor() {

    /**
     * Set by initServer even when the adapter is off; getConnectedDevices throws if initServer was
     * never called.
     */
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * Null until initServer runs with the adapter on, and null again after stopServer; most
     * methods then do nothing, but sendToClient throws.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * Stays null when the adapter is off at init, and stopServer does not clear it.
     */
    private var advertiser: BluetoothLeAdvertiser? = null

    companion object {
        private const val TAG = "BleServer"
        /**
         * Upper bound on each per-packet wait, so a missing callback delays a packet by at most
         * one second before the next one is sent anyway.
         */
        private const val NOTIFICATION_SENT_TIMEOUT_SECONDS = 1L
    }

    // 处理客户端消息的回调，以下面的组合为key保存
    // device address + service UUID + characteristic UUID
    internal val msgCallbackMap = HashMap<String, (ByteArray) -> Unit>()
    /**
     * Built on first access in Builder.build and holds this server, so decoded messages reach this
     * instance's msgCallbackMap.
     */
    private val messageReceiveListener by lazy { ServerMessageReceiveListener(this) }
    private var protocol: TransferProtocol? = null
    /** Counted down by onNotificationSent: the stack takes one notification at a time. */
    @Volatile
    private var notificationSent = CountDownLatch(0)

    /**
     * Replaces any callback already stored under the same key. The listener builds its key from
     * UUID.toString(), which is lowercase, so registering with an uppercase UUID string never
     * matches.
     */
    fun addMsgCallback(deviceAddress: String, serviceUuid: String, characteristicUuid: String, callback: (ByteArray) -> Unit) {
        msgCallbackMap["$deviceAddress-$serviceUuid-$characteristicUuid"] = callback
    }

    /**
     * Does nothing if no callback is stored under the key.
     */
    fun removeMsgCallback(deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        msgCallbackMap.remove("$deviceAddress-$serviceUuid-$characteristicUuid")
    }

    fun getConnectedDevices() = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)

    fun getServiceList() = gattServer?.services ?: emptyList()

    /**
     * Empty before init, after stopServer or for an unknown service; a malformed UUID string
     * throws IllegalArgumentException.
     */
    fun getCharacteristicList(serviceUuid: String) = gattServer?.getService(UUID.fromString(serviceUuid))?.characteristics
            ?: emptyList()

    /**
     * The only way to create a BleServer, since its constructor is private.
     */
    class Builder {
        private var onConnectionCallback: ConnectionCallback? = null
        private var transferProtocol: TransferProtocol? = null

        fun setTransferProtocol(protocol: TransferProtocol): Builder {
            this.transferProtocol = protocol
            return this
        }

        fun setOnConnectionCallback(callback: ConnectionCallback): Builder {
            this.onConnectionCallback = callback
            return this
        }


        // The listener is attached before the protocol is stored. Without setTransferProtocol the
        // server has no protocol: sendToClient throws, and incoming writes are acknowledged but
        // dropped.
        fun build(): BleServer {
            val server = BleServer()
            server.connectionCallback = onConnectionCallback
            transferProtocol?.resultListener = server.messageReceiveListener
            server.protocol = transferProtocol
            return server
        }

    }

    private var connectionCallback: ConnectionCallback? = null
    // 初始化Server，开放给用户进行控制
    fun initServer(context: Context) {
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // If Bluetooth is off, only an error is logged and both fields stay null; initServer must
        // be called again once Bluetooth is on.
        if (bluetoothManager.adapter.state == BluetoothAdapter.STATE_ON) {
            advertiser = bluetoothManager.adapter.bluetoothLeAdvertiser
            // GattServerCallback is an inner class, so its callbacks reach this instance's latch,
            // protocol and connection callback.
            gattServer = bluetoothManager.openGattServer(context, GattServerCallback())
        } else {
            Log.e(TAG, "please enable bluetooth!")
        }
    }

    // 开始广播
    fun startAdvertisement(serviceUuids: Array<String>, advertiseCallback: AdvertiseCallback,
                           settings: AdvertiseSettings = buildAdvertiseSettings(),
                           advertiseData: AdvertiseData = buildAdvertiseData(serviceUuids)) {
        // With no advertiser nothing starts and advertiseCallback is never called. The default
        // advertiseData is built from the same serviceUuids on each call.
        advertiser?.run {
            startAdvertising(settings, advertiseData, advertiseCallback)
            Log.d(TAG, "startAdvertising")
        }
    }

    // 关闭广播
    fun stopAdvertising(advertiseCallback: AdvertiseCallback) {
        advertiser?.run {
            stopAdvertising(advertiseCallback)
            Log.d(TAG, "stopAdvertising")
        }
    }

    // 添加Server Service
    fun addService(serviceUuid: String, characteristics: List<Characteristic>) {
        val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristics.forEach {
            // Both flags give WRITE or NOTIFY properties; with neither flag the characteristic has
            // no properties. Write permission is granted only when writable.
            val characteristic =
                    BluetoothGattCharacteristic(UUID.fromString(it.uuid),
                            (if (it.writable) BluetoothGattCharacteristic.PROPERTY_WRITE else 0) or
                                    (if (it.notifiable) BluetoothGattCharacteristic.PROPERTY_NOTIFY else 0),
                            if (it.writable) BluetoothGattCharacteristic.PERMISSION_WRITE else 0)
            service.addCharacteristic(characteristic)
        }
        // The service is dropped without notice if the server is not open.
        gattServer?.addService(service)
    }

    // 删除service
    fun removeService(serviceUuid: String) {
        gattServer?.apply { removeService(getService(UUID.fromString(serviceUuid))) }
    }

    // 停止使用Server
    fun stopServer() {
        gattServer?.close()
        gattServer = null
        // Registered message callbacks are cleared, so they must be added again after a restart;
        // the protocol and connection callback are kept.
        msgCallbackMap.clear()
    }

    /**
     * 发送消息，根据上层使用时用到的serviceUuid和characteristicUuid来传入消息发送的地址
     */
    fun sendToClient(data: String, deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        if (protocol == null) {
            throw RuntimeException("Please set a protocol!")
        }
        val ge = gattServer ?: throw RuntimeException("Server has not been inited!")
        protocol!!.packageData(data.toByteArray()).forEach {
            // The device and characteristic are looked up again for every packet, so if the client
            // disconnects mid-message the remaining packets are skipped without an error.
            val device = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).firstOrNull { device -> device.address == deviceAddress }
            val characteristic = ge.getService(UUID.fromString(serviceUuid))?.getCharacteristic(UUID.fromString(characteristicUuid))
            // The value is set on the server's characteristic even when the device is not found.
            characteristic?.value = it
            if (device != null && characteristic != null) {
                Log.d(TAG, "sendToClient: $data")
                notifyAndWait(ge, device, characteristic)
            }
        }
    }

    /**
     * Same flow as the String overload, with the bytes passed to the protocol unchanged.
     */
    fun sendToClient(data: ByteArray, deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        if (protocol == null) {
            throw RuntimeException("Please set a protocol!")
        }
        val ge = gattServer ?: throw RuntimeException("Server has not been inited!")
        protocol!!.packageData(data).forEach {
            val device = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).firstOrNull { device -> device.address == deviceAddress }
            val characteristic = ge.getService(UUID.fromString(serviceUuid))?.getCharacteristic(UUID.fromString(characteristicUuid))
            characteristic?.value = it
            if (device != null && characteristic != null) {
                Log.d(TAG, "sendToClient: $data")
                notifyAndWait(ge, device, characteristic)
            }
        }
    }

    /**
     * Sends one packet and waits until it is sent, as the stack takes one notification at a time.
     * false sends a notification, not an indication, so the client does not acknowledge it.
     */
    private fun notifyAndWait(ge: BluetoothGattServer, device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        // A fresh latch is created before notifying, so this packet's onNotificationSent counts
        // down this latch. If it were created afterwards, a fast callback could hit the old
        // zero-count latch and this wait would time out. If notifyCharacteristicChanged returns
        // false, nothing waits and the packet is not retried.
        notificationSent = CountDownLatch(1)
        if (ge.notifyCharacteristicChanged(device, characteristic, false)) {
            notificationSent.await(NOTIFICATION_SENT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
    }

    // 描述广播的数据，由ServiceUuid构成
    private fun buildAdvertiseData(serviceUuids: Array<String>) =
            AdvertiseData.Builder().setIncludeDeviceName(true).apply { serviceUuids.forEach { addServiceUuid(ParcelUuid(UUID.fromString(it))) } }.build()

    // 默认的广播设置，用户可以根据自己需求自定义
    private fun buildAdvertiseSettings() =
            AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER).setTimeout(0).build()

    private inner class GattServerCallback : BluetoothGattServerCallback() {

        // Counts down whichever latch is current, without checking the device or status.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            super.onNotificationSent(device, status)
            notificationSent.countDown()
        }

        // Forwards the raw newState next to the two flags; for example, a clean disconnect gives
        // success true and connected false.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            val success = status == BluetoothGatt.GATT_SUCCESS
            Log.d(TAG, "onConnectionStateChange: Server $device: ${device.name}, success: $success, connected: $connected")
            connectionCallback?.onConnectionChange(device.address, success, connected, newState)
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int,
                                                  characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
            // Every write is acknowledged with GATT_SUCCESS before decoding, so the client's write
            // completes whatever the protocol does with the bytes.
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            if (value != null) {
                Log.d(TAG, "onCharacteristicWriteRequest: receive message ${Arrays.toString(value)}")
                // The UUID strings passed here are lowercase, and they form part of the
                // msgCallbackMap key the listener looks up.
                protocol?.decodeResult(value, device.address, characteristic.service.uuid.toString(), characteristic.uuid.toString())
            }
        }
    }
}
