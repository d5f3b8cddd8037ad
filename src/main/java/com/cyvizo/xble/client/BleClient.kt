package com.cyvizo.xble.client

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.util.Log
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.MessageReceiveListener
import com.cyvizo.xble.protocol.TransferProtocol
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 *
 * 管理蓝牙的接收端（中心设备）：扫描、连接多个设备（每个地址一个BluetoothGatt）、发现服务、收发消息
 * Data is sent and received through the TransferProtocol, like BleServer; callbacks come on the
 * Bluetooth binder threads.
 */
@SuppressLint("MissingPermission")
class BleClient private constructor() {

    companion object {
        private const val TAG = "BleClient"
        private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private var scanConfiguration: ScanConfiguration? = null
    private var protocol: TransferProtocol? = null
    private var connectionCallback: ConnectionCallback? = null
    private var onMtuChange: ((deviceAddress: String, mtu: Int) -> Unit)? = null
    private var onServiceDiscovered: ((deviceAddress: String, services: List<BluetoothGattService>) -> Unit)? = null

    private var adapter: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null

    // 每个已连接（或连接中）设备的Gatt，以设备地址为key
    private val gattMap = ConcurrentHashMap<String, BluetoothGatt>()

    // 处理设备消息的回调，以下面的组合为key保存
    // device address + service UUID + characteristic UUID
    private val msgCallbackMap = ConcurrentHashMap<String, (ByteArray) -> Unit>()

    /**
     * The packets still to write for one sendByteArray, under the same key as msgCallbackMap.
     * Android runs one GATT write at a time, so each packet is written when the previous one is
     * reported written.
     */
    private class PendingWrite(val packets: Iterator<ByteArray>, val callback: ((Int) -> Unit)?)
    private val pendingWrites = ConcurrentHashMap<String, PendingWrite>()

    /**
     * The GATT writes of each connection, packets and client configuration descriptors, in order:
     * the first is being written and the next starts when it is reported, as Android runs one GATT
     * operation at a time.
     */
    private val gattWrites = ConcurrentHashMap<BluetoothGatt, ArrayDeque<() -> Unit>>()

    /**
     * Forwards decoded messages to the callback registered for the same device, service and
     * characteristic. Messages with no registered callback are dropped.
     */
    private val messageReceiveListener = object : MessageReceiveListener {
        override fun onMessageReceive(msg: ByteArray, deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
            msgCallbackMap["$deviceAddress-$serviceUuid-$characteristicUuid"]?.invoke(msg)
        }
    }

    class Builder {
        private var scanConfiguration: ScanConfiguration? = null
        private var transferProtocol: TransferProtocol? = null
        private var onConnectionCallback: ConnectionCallback? = null
        private var onMtuChange: ((String, Int) -> Unit)? = null
        private var onServiceDiscovered: ((String, List<BluetoothGattService>) -> Unit)? = null

        fun setScanConfiguration(configuration: ScanConfiguration): Builder {
            this.scanConfiguration = configuration
            return this
        }

        fun setTransferProtocol(protocol: TransferProtocol): Builder {
            this.transferProtocol = protocol
            return this
        }

        fun setOnConnectionCallback(callback: ConnectionCallback): Builder {
            this.onConnectionCallback = callback
            return this
        }

        fun setOnMtuChange(callback: (deviceAddress: String, mtu: Int) -> Unit): Builder {
            this.onMtuChange = callback
            return this
        }

        fun setOnServiceDiscoveredCallback(callback: (deviceAddress: String, services: List<BluetoothGattService>) -> Unit): Builder {
            this.onServiceDiscovered = callback
            return this
        }

        // Without a scan configuration startScan throws; without a protocol nothing is sent or
        // decoded.
        fun build(): BleClient {
            val client = BleClient()
            client.scanConfiguration = scanConfiguration
            client.connectionCallback = onConnectionCallback
            client.onMtuChange = onMtuChange
            client.onServiceDiscovered = onServiceDiscovered
            transferProtocol?.resultListener = client.messageReceiveListener
            client.protocol = transferProtocol
            return client
        }
    }

    // 开始扫描，结果交给ScanConfiguration里的callback
    fun startScan(context: Context) {
        val configuration = scanConfiguration ?: throw RuntimeException("Please set a scan configuration!")
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        adapter = bluetoothAdapter
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Log.e(TAG, "please enable bluetooth!")
            return
        }
        scanner = bluetoothAdapter.bluetoothLeScanner
        scanner?.startScan(configuration.filters, configuration.settings, configuration.callback)
    }

    // 停止扫描；蓝牙已关闭时扫描已经停止，不再调用
    fun stopScanning() {
        val configuration = scanConfiguration ?: return
        if (adapter?.isEnabled == true) {
            scanner?.stopScan(configuration.callback)
        }
    }

    /**
     * Connects to [device]; a Gatt left for the same address is closed first. The outcome comes
     * through the ConnectionCallback.
     */
    fun connectToDevice(context: Context, device: BluetoothDevice, transport: Int = BluetoothDevice.TRANSPORT_AUTO) {
        gattMap.remove(device.address)?.let {
            it.close()
            failPendingWrites(device.address)
        }
        connectionCallback?.onConnecting(device.address)
        device.connectGatt(context, false, GattCallback(), transport)?.let { gattMap[device.address] = it }
    }

    fun connectToDevice(context: Context, deviceAddress: String, transport: Int = BluetoothDevice.TRANSPORT_AUTO) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        connectToDevice(context, bluetoothManager.adapter.getRemoteDevice(deviceAddress), transport)
    }

    /**
     * The Gatt is closed once the disconnection is reported. Unknown addresses are ignored.
     */
    fun disconnectDevice(deviceAddress: String) {
        gattMap[deviceAddress]?.disconnect()
    }

    fun disconnectDevice(device: BluetoothDevice) {
        disconnectDevice(device.address)
    }

    /**
     * Clears the services Android has cached for the device, through the hidden
     * BluetoothGatt.refresh. Returns false when there is no Gatt for it or the call fails.
     */
    fun refreshDeviceCache(device: BluetoothDevice): Boolean {
        val gatt = gattMap[device.address] ?: return false
        return try {
            gatt.javaClass.getMethod("refresh").invoke(gatt) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "refreshDeviceCache: ", e)
            false
        }
    }

    // 发现服务，结果交给OnServiceDiscoveredCallback
    fun discoverServices(deviceAddress: String) {
        gattMap[deviceAddress]?.discoverServices()
    }

    /**
     * The services discovered so far. While none are known, this starts a discovery, so asking
     * again a little later gives the list.
     */
    fun getServiceList(deviceAddress: String): List<BluetoothGattService> {
        val gatt = gattMap[deviceAddress] ?: return emptyList()
        val services = gatt.services
        if (services.isEmpty()) gatt.discoverServices()
        return services
    }

    fun getCharacteristicList(deviceAddress: String, serviceUuid: String): List<BluetoothGattCharacteristic> =
        getServiceList(deviceAddress).firstOrNull { it.uuid == UUID.fromString(serviceUuid) }?.characteristics ?: emptyList()

    /**
     * Registers [callback] for the characteristic's messages and subscribes to its notifications
     * on the connected device.
     */
    fun addMsgCallback(deviceAddress: String, serviceUuid: String, characteristicUuid: String, callback: (ByteArray) -> Unit) {
        // The key format must stay identical to the one built in messageReceiveListener.
        // Registering the same key again replaces the earlier callback.
        msgCallbackMap["$deviceAddress-${UUID.fromString(serviceUuid)}-${UUID.fromString(characteristicUuid)}"] = callback
        setNotification(deviceAddress, serviceUuid, characteristicUuid, true)
    }

    // Removes the callback and ends the subscription
    fun removeMsgCallback(deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        msgCallbackMap.remove("$deviceAddress-${UUID.fromString(serviceUuid)}-${UUID.fromString(characteristicUuid)}")
        setNotification(deviceAddress, serviceUuid, characteristicUuid, false)
    }

    /**
     * 发送消息：按协议分包后逐包写入。[callback] gets the write status once: GATT_SUCCESS (0) after
     * the last packet, or the failing status (GATT_FAILURE when the device, characteristic or a
     * free write slot is missing).
     */
    fun sendByteArray(
        data: ByteArray, deviceAddress: String, serviceUuid: String, characteristicUuid: String,
        callback: ((Int) -> Unit)? = null
    ) {
        val transferProtocol = protocol ?: throw RuntimeException("Please set a protocol!")
        val gatt = gattMap[deviceAddress]
        val characteristic = gatt?.getService(UUID.fromString(serviceUuid))?.getCharacteristic(UUID.fromString(characteristicUuid))
        if (gatt == null || characteristic == null) {
            Log.e(TAG, "sendByteArray: $deviceAddress $serviceUuid $characteristicUuid is not connected")
            callback?.invoke(BluetoothGatt.GATT_FAILURE)
            return
        }
        // Keyed by the UUIDs' own lower-case text, as onCharacteristicWrite builds it
        val key = "$deviceAddress-${characteristic.service.uuid}-${characteristic.uuid}"
        val pendingWrite = PendingWrite(transferProtocol.packageData(data).iterator(), callback)
        if (pendingWrites.putIfAbsent(key, pendingWrite) != null) {
            Log.e(TAG, "sendByteArray: a write to $key is still running")
            callback?.invoke(BluetoothGatt.GATT_FAILURE)
            return
        }
        writeNext(gatt, characteristic, key)
    }

    private fun writeNext(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, key: String) {
        val pendingWrite = pendingWrites[key] ?: return
        if (!pendingWrite.packets.hasNext()) {
            pendingWrites.remove(key)
            pendingWrite.callback?.invoke(BluetoothGatt.GATT_SUCCESS)
            return
        }
        val packet = pendingWrite.packets.next()
        queueWrite(gatt) {
            characteristic.value = packet
            if (!gatt.writeCharacteristic(characteristic)) {
                pendingWrites.remove(key)
                pendingWrite.callback?.invoke(BluetoothGatt.GATT_FAILURE)
                writeDone(gatt)
            }
        }
    }

    // Writes now when nothing is being written on the connection, else after the writes before it
    private fun queueWrite(gatt: BluetoothGatt, write: () -> Unit) {
        val queue = gattWrites.getOrPut(gatt) { ArrayDeque() }
        val first = synchronized(queue) {
            queue.addLast(write)
            queue.size == 1
        }
        if (first) write()
    }

    // The write being made on the connection is reported, or did not start: the next one starts
    private fun writeDone(gatt: BluetoothGatt) {
        val queue = gattWrites[gatt] ?: return
        synchronized(queue) {
            queue.removeFirstOrNull()
            queue.firstOrNull()
        }?.invoke()
    }

    // Ends the sends still running to the device, reporting GATT_FAILURE to their callbacks
    private fun failPendingWrites(deviceAddress: String) {
        pendingWrites.keys.filter { it.startsWith("$deviceAddress-") }.forEach { key ->
            pendingWrites.remove(key)?.callback?.invoke(BluetoothGatt.GATT_FAILURE)
        }
    }

    // 打开特征值通知（设备只支持indicate时打开indicate）
    fun enableNotifyCharacteristic(deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        setNotification(deviceAddress, serviceUuid, characteristicUuid, true)
    }

    /**
     * Subscribes to the characteristic's notifications (indications where it only indicates), or
     * ends the subscription: Android passes them on, and the client configuration descriptor tells
     * the device to send them.
     */
    private fun setNotification(deviceAddress: String, serviceUuid: String, characteristicUuid: String, enable: Boolean) {
        val gatt = gattMap[deviceAddress] ?: return
        val characteristic = gatt.getService(UUID.fromString(serviceUuid))?.getCharacteristic(UUID.fromString(characteristicUuid)) ?: return
        gatt.setCharacteristicNotification(characteristic, enable)
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return
        val indicateOnly = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0 &&
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        val value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            indicateOnly -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        queueWrite(gatt) {
            descriptor.value = value
            if (!gatt.writeDescriptor(descriptor)) writeDone(gatt)
        }
    }

    // 请求MTU，结果交给OnMtuChange
    fun requestMtu(deviceAddress: String, mtu: Int) {
        gattMap[deviceAddress]?.requestMtu(mtu)
    }

    // 停止使用Client：停止扫描，断开并关闭所有设备；注册的消息回调全部清除
    fun stopClient() {
        stopScanning()
        gattMap.values.forEach {
            it.disconnect()
            it.close()
        }
        gattMap.clear()
        msgCallbackMap.clear()
        pendingWrites.clear()
        gattWrites.clear()
    }

    private inner class GattCallback : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            val address = gatt.device.address
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            val success = status == BluetoothGatt.GATT_SUCCESS
            Log.d(TAG, "onConnectionStateChange: Client $address, success: $success, connected: $connected")
            if (!connected) {
                // Only this Gatt is dropped, not a newer one made for the same address.
                if (gattMap.remove(address, gatt)) failPendingWrites(address)
                gattWrites.remove(gatt)
                gatt.close()
            }
            connectionCallback?.onConnectionChange(address, success, connected, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServiceDiscovered?.invoke(gatt.device.address, gatt.services)
            }
        }

        // Reported whatever the status, so a connect sequence waiting on it goes on with the MTU
        // in force.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            onMtuChange?.invoke(gatt.device.address, mtu)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            val key = "${gatt.device.address}-${characteristic.service.uuid}-${characteristic.uuid}"
            writeDone(gatt)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNext(gatt, characteristic, key)
            } else {
                pendingWrites.remove(key)?.callback?.invoke(status)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            writeDone(gatt)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            val value = characteristic.value ?: return
            // The UUID strings come from UUID.toString, which is lower case, as in BleServer.
            protocol?.decodeResult(value, gatt.device.address, characteristic.service.uuid.toString(), characteristic.uuid.toString())
        }
    }
}
