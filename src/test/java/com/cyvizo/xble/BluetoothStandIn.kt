package com.cyvizo.xble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's Bluetooth under Robolectric, set on its shadows: the adapter, and remote BLE devices
 * that advertise (one scan result each) and, once the app connects, offer the UART service. The
 * app writes to [UART_WRITE]; the device answers each write, through its reply function, with
 * notifications on [UART_NOTIFY], sent while the app is subscribed to them.
 */
object BluetoothStandIn {
    val UART_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val UART_WRITE: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val UART_NOTIFY: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val main get() = Handler(Looper.getMainLooper())

    /**
     * The start's devices: an echoing UART device (its name holds "xtool", as xconfigWifi lists
     * only those) and an "MK" accessory of type 0x45.
     */
    fun install(context: Context) {
        switch(context, true)
        advertise(context, "C0:FF:EE:00:00:01", "XTOOL Echo") { listOf(it) }
        advertise(
            context, "C0:FF:EE:00:00:45", "XCS-MKE", scanRecord = mkRecord(0x45), reply = MkAccessory(0x45)::reply
        )
    }

    fun adapter(context: Context): BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Switches the adapter on or off and sends the state broadcast, as the system does. */
    fun switch(context: Context, on: Boolean) {
        val adapter = adapter(context)
        shadowOf(adapter).setEnabled(on)
        // A name short enough for an advertisement with one 128-bit service UUID
        adapter.name = "XCS"
        context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        )
    }

    /**
     * A device the next scan finds; the adapter must be on. [reply] gives the notifications the
     * device sends for the bytes the app writes.
     */
    fun advertise(
        context: Context, address: String, name: String, rssi: Int = -50,
        scanRecord: ByteArray = nameRecord(name), reply: (ByteArray) -> List<ByteArray>
    ): Peripheral {
        val adapter = adapter(context)
        // getRemoteDevice keeps one device per address, so the app's own look-ups find this one
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val peripheral = Peripheral(device, reply)
        shadowOf(device).setGattConnectionInterceptor { peripheral.connect(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, 0))
        return peripheral
    }

    /** Advertising data holding the flags and the complete local name. */
    fun nameRecord(name: String): ByteArray =
        byteArrayOf(2, 1, 6, (name.length + 1).toByte(), 9) + name.toByteArray()

    /** The accessory's advertisement: its name, "XCS-MK" + type, puts "MK" at bytes 9..10, the type at 11. */
    fun mkRecord(type: Int): ByteArray = byteArrayOf(2, 1, 6, 8, 9) + "XCS-MK".toByteArray() + type.toByte()

    /** A remote device reached over GATT. */
    class Peripheral(val device: BluetoothDevice, private val reply: (ByteArray) -> List<ByteArray>) {
        /** Every value the app wrote, in order. */
        val written = CopyOnWriteArrayList<ByteArray>()

        /** The notify characteristic's client configuration, as the app last wrote it on this connection. */
        @Volatile
        var clientConfig: ByteArray = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            private set
        private var gatt: BluetoothGatt? = null
        private var appCallback: BluetoothGattCallback? = null
        private var notifyCharacteristic: BluetoothGattCharacteristic? = null

        /**
         * The device sends [bytes] as a notification of its UART notify characteristic, if the app
         * subscribed to them; Android passes it on if the app asked for the characteristic's.
         */
        fun notify(bytes: ByteArray) {
            main.post {
                val characteristic = notifyCharacteristic ?: return@post
                if (!clientConfig.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return@post
                if (characteristic !in Shadow.extract<StandInBluetoothGatt>(gatt!!).notifying) return@post
                characteristic.value = bytes
                appCallback?.onCharacteristicChanged(gatt!!, characteristic, bytes)
            }
        }

        internal fun connect(gatt: BluetoothGatt) {
            val shadow = shadowOf(gatt)
            val app = shadow.gattCallback
            val service = BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val write = BluetoothGattCharacteristic(
                UART_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            val notify = BluetoothGattCharacteristic(UART_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            notify.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(write)
            service.addCharacteristic(notify)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(notify)
            this.gatt = gatt
            appCallback = app
            notifyCharacteristic = notify
            clientConfig = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            // The app's callback sees everything; a write is also answered by the device
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    app.onConnectionStateChange(gatt, status, newState)

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

                override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

                override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                    clientConfig = descriptor.value.copyOf()
                    app.onDescriptorWrite(gatt, descriptor, status)
                }

                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    val value = characteristic.value.copyOf()
                    written.add(value)
                    app.onCharacteristicWrite(gatt, characteristic, status)
                    reply(value).forEach { notify(it) }
                }
            })
            // The link comes up a moment later, as over the air
            main.post { shadow.notifyConnection(device.address) }
        }
    }

    /**
     * The accessory's side of the F0F7 protocol: its id query, bootloader entry, file header,
     * file parts and transfer result each get their acknowledgement; any other frame gets the
     * generic reply (sub-protocol 0x15) followed by the frame itself.
     */
    class MkAccessory(private val type: Int) {
        private val id = type.toByte()
        private val f0 = 0xF0.toByte()
        private val f7 = 0xF7.toByte()

        fun reply(frame: ByteArray): List<ByteArray> {
            if (frame.size < 3 || frame.first() != f0 || frame.last() != f7) return emptyList()
            val sub = frame[2].toInt()
            val action = frame.getOrNull(3)?.toInt()
            return when {
                // query id: model and sub-model 0 0, the accessory already runs its bootloader
                sub == 0x10 -> listOf(byteArrayOf(f0, id, 0x10, 0, 0, f7))
                sub == 0x61 && action == 0x05 -> listOf(byteArrayOf(f0, id, 0x61, 0x05, 0x0f, f7))
                // header (offset 0 0) and parts (their number) are acknowledged with 1
                sub == 0x61 && action == 0x07 -> listOf(byteArrayOf(f0, id, 0x61, 0x07, frame[4], frame[5], 1, f7))
                sub == 0x61 && action == 0x08 -> listOf(byteArrayOf(f0, id, 0x61, 0x08, 1, f7))
                sub == 0x11 -> emptyList()
                else -> listOf(byteArrayOf(f0, id, 0x15, 0, f7), frame)
            }
        }
    }
}

/**
 * Robolectric's BluetoothGatt, keeping the characteristics the app asked Android to pass the
 * notifications of (setCharacteristicNotification), as the device's notifications reach the app
 * only for those.
 */
@Implements(BluetoothGatt::class)
class StandInBluetoothGatt : ShadowBluetoothGatt() {
    val notifying: MutableSet<BluetoothGattCharacteristic> = ConcurrentHashMap.newKeySet()

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean =
        super.setCharacteristicNotification(characteristic, enable).also { accepted ->
            if (!enable) notifying.remove(characteristic) else if (accepted) notifying.add(characteristic)
        }
}

/**
 * Robolectric's BluetoothManager, keeping the GATT servers the app opens so a test can play a
 * central that connects to them and writes.
 */
@Implements(BluetoothManager::class)
class StandInBluetoothManager : ShadowBluetoothManager() {

    @Implementation
    override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer? =
        super.openGattServer(context, callback, transport)?.also { servers.add(it) }

    @Implementation
    override fun openGattServer(
        context: Context, callback: BluetoothGattServerCallback, transport: Int, eattSupport: Boolean
    ): BluetoothGattServer? = super.openGattServer(context, callback, transport, eattSupport)?.also { servers.add(it) }

    companion object {
        val servers = CopyOnWriteArrayList<BluetoothGattServer>()

        /** A central [device] connects to the last opened server. */
        fun connectCentral(context: Context, device: BluetoothDevice): BluetoothGattServer {
            val server = servers.last()
            shadowOf(context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
            shadowOf(server).notifyConnection(device)
            return server
        }
    }
}
