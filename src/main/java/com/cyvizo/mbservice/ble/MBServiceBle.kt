/*
 * Exposes Bluetooth LE client and server operations as named request methods. process matches the
 * request's method string and forwards to one private handler, and each handler reads its
 * arguments from a Map of params, calls the lazily built BleClient or BleServer, and answers
 * through callback with a Response that reuses the request header. Scan results gather in
 * deviceList, which connectToDevice searches by address, so a scan must come before a connect.
 * Connect and disconnect requests park a per-address responder in connectionCallback.callbacks,
 * startAdvertising keeps its responder in advertiseCallback for stopAdvertising, and init must run
 * before dispose because they register and unregister the same receiver.
 */
package com.cyvizo.mbservice.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.ScanResult
import android.content.IntentFilter
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xble.client.BleClient
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.impl.PlainTextProtocol
import com.cyvizo.xble.server.BleServer
import com.cyvizo.xble.server.Characteristic

/**
 * Holds one BleClient and one BleServer for its lifetime. The helper objects it builds receive
 * this instance, which is how they can reach its internal members such as deviceList and
 * connectionCallback.
 */
class MBServiceBle(override val delegate: MBResponseDelegate) : MBService {

    /**
     * Created only when bleClient is first built, since the client builder is its only reader in
     * this class.
     */
    private val scanCallback by lazy { ScanCallbackImpl(this) }
    /**
     * internal so the helpers built with this can reach its callbacks map; connect and disconnect
     * requests store their pending responders there, keyed by device address.
     */
    internal val connectionCallback by lazy { ConnectionCallbackImpl(this) }
    /**
     * Receives BluetoothAdapter.ACTION_STATE_CHANGED broadcasts once init registers it; dispose
     * unregisters this same instance, so it has to stay a single lazily created object.
     */
    private val receiver by lazy { ReceiverImpl(this) }
    /**
     * Built on the first client request; Kotlin's lazy is synchronized by default, so concurrent
     * first calls still share one client. Scan results go to scanCallback and connection changes
     * go to connectionCallback.
     */
    private val bleClient: BleClient by lazy { BleClient.Builder()
        .setTransferProtocol(PlainTextProtocol())
        .setScanConfiguration(ScanConfiguration(scanCallback))
        .setOnConnectionCallback(connectionCallback)
        .build()
    }
    /**
     * Separate from bleClient and built only when a server request first touches it, so a caller
     * that uses just the client never creates a server.
     */
    private val bleServer: BleServer by lazy { BleServer.Builder().setTransferProtocol(PlainTextProtocol()).build() }

    /**
     * Results of the current scan; startScan and dispose clear it, while getDeviceList and
     * connectToDevice read it. It is a plain mutable list with no locking of its own.
     */
    internal val deviceList = mutableListOf<ScanResult>()
    /**
     * Only the most recent advertising responder is kept; stopAdvertising needs this exact
     * instance to stop it, and a second startAdvertising overwrites the reference to the first.
     */
    private var advertiseCallback: AdvertiseCallback? = null


    /**
     * Parameter errors are thrown out of process as ParamsException or RuntimeException instead of
     * being sent through callback, so the caller must catch them. Most handlers call callback
     * before returning; connectToDevice, disconnectDevice and startAdvertising pass callback to
     * another object and return without answering.
     */
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Matching uses the exact, case-sensitive method string; for example "StartScan" falls
        // through to else and throws NoMatchMethodException carrying the service and method names.
        when (request.header.method) {
            "init" -> init(activity, request, callback)
            "isBluetoothEnable" -> isBtEnable(activity, request, callback)
            "requestOpenBluetooth" -> requestOpenBluetooth(activity, request, callback)
            "requestCloseBluetooth" -> requestCloseBluetooth(activity, request, callback)
            "openSettings" -> openSettings(activity, request, callback)
            "startScan" -> startScan(activity, request, callback)
            "stopScanning" -> stopScanning(request, callback)
            "getDeviceList" -> getDeviceList(request, callback)
            "connectToDevice" -> connectToDevice(activity, request, callback)
            "disconnectDevice" -> disconnectDevice(request, callback)
            "getServiceList" -> getServiceList(request, callback)
            "getCharacteristicList" -> getCharacteristicList(request, callback)
            "sendMessage" -> sendMessage(request, callback)
            "sendFile" -> {}
            "registerMsgCallback" -> registerMsgCallback(request, callback)
            "unregisterMsgCallback" -> unregisterMsgCallback(request, callback)
            "dispose" -> dispose(activity, request, callback)
            "initServer" -> initServer(activity, request, callback)
            "startAdvertising" -> startAdvertise(request, callback)
            "stopAdvertising" -> stopAdvertising(request, callback)
            "addService" -> addService(request, callback)
            "removeService" -> removeService(request, callback)
            "getServiceListInServer" -> getServiceListInServer(request, callback)
            "getCharacteristicListInServer" -> getCharacteristicListInServer(request, callback)
            "registerMsgCallbackInServer" -> registerMsgCallbackInServer(request, callback)
            "unregisterMsgCallbackInServer" -> unregisterMsgCallbackInServer(request, callback)
            "sendMessageToClient" -> sendMessageToClient(request,callback)
            "getConnectedDevices" -> getConnectedDevices(request,callback)
            "stopServer" -> stopServer(request,callback)
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }
    }

    /**
     * Registers the receiver on the given activity. dispose later unregisters it from the activity
     * it is given, so both calls need the same activity.
     */
    private fun init(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The filter admits only adapter state changes; the reaction to them lives in
        // ReceiverImpl.
        activity.registerReceiver(receiver, filter)
        // A Response with just the header is the success answer with no data.
        callback(Response(request.header))
    }

    /**
     * Reports the adapter state at the moment of the call as a Boolean data payload; later changes
     * reach the receiver registered in init instead.
     */
    private fun isBtEnable(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val enable = BtSettingHelper.isBluetoothEnable(activity)
        callback(Response(request.header, enable))
    }

    /**
     * The response follows straight after the helper call returns and carries no result, so it
     * says nothing about the adapter state; isBluetoothEnable is the way to check.
     */
    private fun requestOpenBluetooth(activity: Activity, request: Request, callback: (Response) -> Unit) {
        BtSettingHelper.enableBlueTooth(activity)
        callback(Response(request.header))
    }

    /**
     * As with requestOpenBluetooth, the answer carries no confirmation that the adapter actually
     * turned off.
     */
    private fun requestCloseBluetooth(activity: Activity, request: Request, callback: (Response) -> Unit) {
        BtSettingHelper.disableBluetooth(activity)
        callback(Response(request.header))
    }

    /**
     * Hands navigation to BtSettingHelper and answers at once; the response does not report what
     * the user changed in the settings.
     */
    private fun openSettings(activity: Activity, request: Request, callback: (Response) -> Unit) {
        BtSettingHelper.jumpBluetoothSetting(activity)
        callback(Response(request.header))
    }

    private fun startScan(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Cleared before the scan starts, so entries from an earlier scan cannot show up in
        // getDeviceList or be matched by connectToDevice.
        deviceList.clear()
        bleClient.startScan(activity)
        callback(Response(request.header))
    }

    /**
     * Leaves deviceList as it is, so devices found so far stay listed and connectable after
     * scanning stops.
     */
    private fun stopScanning(request: Request, callback: (Response) -> Unit) {
        bleClient.stopScanning()
        callback(Response(request.header))
    }

    private fun getDeviceList(request: Request, callback: (Response) -> Unit) {
        // Maps each ScanResult to name, address and rssi. A device with no advertised name gets
        // "", and an empty deviceList yields an empty data list. Duplicates pass through as
        // deviceList holds them, since nothing here removes them.
        val result = deviceList.map {BleDeviceResult(it.device.name ?: "",it.device.address,it.rssi)}
        callback(Response(request.header, result))
    }

    /**
     * The answer comes from ConnectToDeviceCallback through connectionCallback, not from this
     * method directly.
     */
    private fun connectToDevice(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // deviceUuid is compared with device.address below, so it holds a Bluetooth address
        // string. The checks run in order: null params, params that are not a Map, then an empty
        // Map, and each has its own exception.
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    // A value of any other type, such as a number, fails this cast and goes to the
                    // ClassCastException branch.
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    // The non-String value is serialized with Gson and read back as a String; for
                    // example a Double 12.0 becomes "12.0". If fromJson throws here, that
                    // exception leaves the method, because the later catch clause only guards the
                    // try body.
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
            }
        // Stored before the lookup so the same entry can be taken back out below on a miss. An
        // assignment under the same address replaces any earlier entry.
        connectionCallback.callbacks[deviceUuid] =
            ConnectToDeviceCallback(callback, request, this, deviceUuid)
        // Only devices found since the last startScan can be matched, because startScan and
        // dispose clear deviceList. If the address is not found, no connect is attempted and
        // the request is answered with an error.
        deviceList.find { it.device.address == deviceUuid }?.let { bleClient.connectToDevice(activity, it.device) }
            ?: connectionCallback.callbacks.remove(deviceUuid)?.onConnectionChange(deviceUuid, false, false, 0)
    }

    /**
     * The answer is left to DisconnectDeviceCallback. It is registered under the address before
     * the disconnect is issued, so it is already in place when the client reports the change.
     */
    private fun disconnectDevice(request: Request, callback: (Response) -> Unit) {
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        // Uses the same map as connectToDevice, so this replaces any entry still stored for this
        // address.
        connectionCallback.callbacks[deviceUuid] =
            DisconnectDeviceCallback(callback, request, this, deviceUuid)
        // There is no deviceList lookup here, so any address string is passed straight to the
        // client.
        bleClient.disconnectDevice(deviceUuid)
    }

    /**
     * Blocks the calling thread while polling, for up to about 3 seconds.
     */
    private fun getServiceList(request: Request, callback: (Response) -> Unit) {
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        // An empty first result starts polling: up to 6 more calls 500 ms apart, so 7 calls and
        // about 3 seconds in all. If services first appear on the third call, num is 2 and the
        // wait was 1 second. If none appear, the empty list is still sent as a success.
        var list = bleClient.getServiceList(deviceUuid)
        var num = 0
        // Services may not be discovered yet; retry a few times
        while ( list.isEmpty() && num < 6) {
            num++
            Thread.sleep(500)
            list = bleClient.getServiceList(deviceUuid)
        }
        // Only the UUID string of each service is returned to the caller.
        val newList = list.map {
            val uuid = it.uuid.toString()
            BleService(uuid)
        }
        callback(Response(request.header, newList))
    }

    /**
     * Needs both the device address and the service UUID, and each key is parsed by its own copy
     * of the same checks.
     */
    private fun getCharacteristicList(request: Request, callback: (Response) -> Unit) {
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        // The null, type and empty checks already passed for deviceUuid on the same params, so
        // only the lookup of serviceUuid itself can fail here.
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        // Same polling as getServiceList: a list that is still empty after 7 calls over about 3
        // seconds is answered as an empty list, not as an error.
        var list = bleClient.getCharacteristicList(deviceUuid, serviceUuid)
        var num = 0
        // Characteristics may not be discovered yet; retry a few times
        while ( list.isEmpty() && num < 6) {
            num++
            Thread.sleep(500)
            list = bleClient.getCharacteristicList(deviceUuid, serviceUuid)
        }
        val newList = list.map {
            // Notify and indicate both count as notifiable. With properties 0x1A (read 0x02, write
            // 0x08, notify 0x10), the AND with PROPERTY_NOTIFY gives 0x10, which is > 0, so
            // canNotify is true.
            val canNotify = it.properties.and(BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || it.properties.and(BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0
            // Write with or without response both count. For 0x1A the write bit 0x08 makes
            // canWrite true; for 0x12 neither 0x08 nor 0x04 is set, so it is false.
            val canWrite = it.properties.and(BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || it.properties.and(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
            val uuid = it.uuid.toString()
            BleCharacteristic(uuid,canNotify,canWrite)
        }
        callback(Response(request.header, newList))
    }

    /**
     * Parses msg first, then the three routing keys, and sends only after all four have parsed; a
     * failure in any of them throws before anything is written.
     */
    private fun sendMessage(request: Request, callback: (Response) -> Unit) {
        val arrayList =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    // The unchecked cast checks only that the value is an ArrayList, not its
                    // element types, so a list of Doubles passes. Each element is then narrowed
                    // with toInt and toByte, which keeps the low 8 bits: 200.0 becomes 200 and
                    // then -56, and 3.7 becomes 3.
                    request.params["msg"] as ArrayList<Byte> }
                catch (e: NullPointerException) { throw ParamsException("There is no param named msg!")}
                catch (e: ClassCastException) {
                    val temp = request.params["msg"]
                    // Fallback for a value that is not an ArrayList: Gson rebuilds it as an
                    // ArrayList in which numbers are Doubles.
                    Gson().fromJson(Gson().toJson(temp),ArrayList::class.java) as ArrayList<Byte>
                }
                catch (e: Exception) {throw ParamsException(e.message?:"")}
            }
        // The page's numbers arrive as Doubles, so each is converted rather than cast to Byte
        val byteArray = (arrayList as List<*>).map { (it as Number).toInt().toByte() }.toByteArray()
        // deviceUuid, serviceUuid and characteristicUuid together select the remote characteristic
        // that receives the bytes.
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val characteristicUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["characteristicUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["characteristicUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        // The response only reports that sendByteArray returned; no delivery result is awaited
        // here.
        bleClient.sendByteArray(byteArray, deviceUuid, serviceUuid, characteristicUuid)
        callback(Response(request.header))
    }

    /**
     * Subscribes to messages from one characteristic of a device. RegisterMsgCallbackHandler is
     * given the three identifiers and this service, and that is all the context it receives.
     */
    private fun registerMsgCallback(request: Request, callback: (Response) -> Unit) {
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val characteristicUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["characteristicUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["characteristicUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        bleClient.addMsgCallback(
            deviceUuid,
            serviceUuid,
            characteristicUuid,
            RegisterMsgCallbackHandler(deviceUuid, serviceUuid, characteristicUuid, this)
        )
        // Answers right after registration; later messages arrive through the handler, not through
        // this callback.
        callback(Response(request.header))
    }

    /**
     * Takes the same three keys as registerMsgCallback and passes them to removeMsgCallback.
     */
    private fun unregisterMsgCallback(request: Request, callback: (Response) -> Unit) {
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val characteristicUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["characteristicUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["characteristicUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        bleClient.removeMsgCallback(deviceUuid, serviceUuid, characteristicUuid)
        callback(Response(request.header))
    }

    /**
     * Tears down the client side only; bleServer and any advertising are left running, and
     * stopServer and stopAdvertising handle those.
     */
    private fun dispose(activity: Activity, request: Request, callback: (Response) -> Unit) {
        deviceList.clear()
        bleClient.stopClient()
        // Android throws IllegalArgumentException when the receiver is not registered on this
        // activity. dispose must therefore follow init on the same activity, and it cannot run
        // twice without another init in between.
        activity.unregisterReceiver(receiver)
        callback(Response(request.header))
    }

    /**
     * None of the server handlers below takes an activity, so this is the only call that gives the
     * server its context.
     */
    private fun initServer(activity: Activity, request: Request, callback: (Response) -> Unit){
        bleServer.initServer(activity)
        callback(Response(request.header))
    }

    /**
     * Unlike most handlers, this one does not call callback itself; callback is wrapped in
     * StartAdvertiseCallback, which is passed to the server.
     */
    private fun startAdvertise(request: Request, callback: (Response) -> Unit){
        val uuidList =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    // serviceUuids is expected as a list of UUID strings; the unchecked cast only
                    // checks that the value is an ArrayList.
                    request.params["serviceUuids"] as ArrayList<String> }
                catch (e: NullPointerException) { throw ParamsException("There is no param named serviceUuids!")}
                catch (e: ClassCastException) {
                    val temp = request.params["serviceUuids"]
                    Gson().fromJson(Gson().toJson(temp),ArrayList::class.java) as ArrayList<String>
                }
                catch (e: Exception) {throw ParamsException(e.message?:"")}
            }
        // The list is rendered with toString and parsed back by Gson into the Array<String> that
        // startAdvertisement takes.
        val uuids = Gson().fromJson(uuidList.toString(), Array<String>::class.java)
        val callback1 = StartAdvertiseCallback(callback,request)
        // Saved so stopAdvertising can hand the server this same instance. Nothing here clears it,
        // so it stays set even if advertising fails to start.
        advertiseCallback = callback1
        bleServer.startAdvertisement(uuids, callback1)
    }

    /**
     * Copying the var into a local lets the null check smart-cast it.
     */
    private fun stopAdvertising(request: Request, callback: (Response) -> Unit){
        val advertiseCallback1 = advertiseCallback
        if (advertiseCallback1 != null){
            bleServer.stopAdvertising(advertiseCallback1)
            advertiseCallback = null
            callback(Response(request.header))
        }else{
            // Without a stored responder, the failure is sent inside the Response as a
            // ProcessException rather than thrown, unlike parameter errors. A second stop after a
            // successful one also lands here, because the first stop cleared the field.
            callback(Response(request.header,null,ProcessException("Never start advertise before!")))
        }
    }

    /**
     * Adds a server service built from its UUID and a list of characteristic descriptions.
     */
    private fun addService(request: Request, callback: (Response) -> Unit){
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val charList =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    // characteristicInfoList is expected as a JSON text string, not as a list; it
                    // is parsed further below.
                    request.params["characteristicInfoList"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicInfoList!")
                } catch (e: ClassCastException) {
                    val temp = request.params["characteristicInfoList"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        // The type from AddServiceListType tells Gson to build a List of Characteristic; a plain
        // List class would leave the element type unknown, because of erasure.
        val type = AddServiceListType().type
        // A malformed JSON string makes fromJson throw, and that exception leaves process uncaught
        // like the parameter errors.
        val list = Gson().fromJson(charList, type) as List<Characteristic>
        bleServer.addService(serviceUuid,list)
        callback(Response(request.header))
    }

    /**
     * Removes by UUID and answers without reporting whether a service with that UUID existed.
     */
    private fun removeService(request: Request, callback: (Response) -> Unit){
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        bleServer.removeService(serviceUuid)
        callback(Response(request.header))
    }

    /**
     * Same polling as on the client side: up to 6 retries 500 ms apart, so about 3 seconds of
     * blocking, and an empty list after that is still a success.
     */
    private fun getServiceListInServer(request: Request, callback: (Response) -> Unit){
        var list = bleServer.getServiceList()
        var num = 0
        // Services may not be registered yet; retry a few times
        while ( list.isEmpty() && num < 6) {
            num++
            Thread.sleep(500)
            list = bleServer.getServiceList()
        }
        val newList = list.map {
            val uuid = it.uuid.toString()
            BleService(uuid)
        }
        callback(Response(request.header, newList))
    }

    /**
     * Looks up the characteristics of one local service by its UUID, polling just like
     * getServiceListInServer.
     */
    private fun getCharacteristicListInServer(request: Request, callback: (Response) -> Unit){
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        var list = bleServer.getCharacteristicList(serviceUuid)
        var num = 0
        // Characteristics may not be registered yet; retry a few times
        while ( list.isEmpty() && num < 6) {
            num++
            Thread.sleep(500)
            list = bleServer.getCharacteristicList(serviceUuid)
        }
        // The flags are derived exactly as in getCharacteristicList, here from the property bits
        // of the server's own characteristics.
        val newList = list.map {
            val canNotify = it.properties.and(BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || it.properties.and(BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0
            val canWrite = it.properties.and(BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || it.properties.and(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
            val uuid = it.uuid.toString()
            BleCharacteristic(uuid,canNotify,canWrite)
        }
        callback(Response(request.header, newList))
    }

    /**
     * Server-side counterpart of registerMsgCallback: deviceUuid, serviceUuid and
     * characteristicUuid go both to bleServer.addMsgCallback and to the handler.
     */
    private fun registerMsgCallbackInServer(request: Request, callback: (Response) -> Unit) {
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val characteristicUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["characteristicUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["characteristicUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        bleServer.addMsgCallback(
            deviceUuid,
            serviceUuid,
            characteristicUuid,
            RegisterMsgCallbackInServerHandler(deviceUuid, serviceUuid, characteristicUuid, this)
        )
        // Answers at once; incoming messages go to RegisterMsgCallbackInServerHandler.
        callback(Response(request.header))
    }

    /**
     * Takes the same three keys as registerMsgCallbackInServer and passes them to
     * removeMsgCallback.
     */
    private fun unregisterMsgCallbackInServer(request: Request, callback: (Response) -> Unit) {
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val characteristicUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["characteristicUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["characteristicUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        bleServer.removeMsgCallback(deviceUuid,serviceUuid,characteristicUuid)
        callback(Response(request.header))
    }

    /**
     * Unlike sendMessage, msg here is a String handed to the server as it is, with no byte
     * conversion.
     */
    private fun sendMessageToClient(request: Request, callback: (Response) -> Unit){
        val msg =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    // A non-String msg, such as a number, is turned into its JSON text by the Gson
                    // fallback, so 5.0 is sent as "5.0".
                    request.params["msg"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named msg!")
                } catch (e: ClassCastException) {
                    val temp = request.params["msg"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val deviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["deviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val serviceUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["serviceUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        val characteristicUuid =
            if (request.params == null) throw ParamsException("Params is null")
            else if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
            else if (request.params.isEmpty()) throw ParamsException("Params is empty")
            else {
                try {
                    request.params["characteristicUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicUuid!")
                } catch (e: ClassCastException) {
                    val temp = request.params["characteristicUuid"]
                    Gson().fromJson(Gson().toJson(temp), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message?:"")
                }
            }
        // The response only reports that sendToClient returned.
        bleServer.sendToClient(msg,deviceUuid,serviceUuid,characteristicUuid)
        callback(Response(request.header))
    }

    /**
     * The safe call shows getConnectedDevices can return null; in that case data is null rather
     * than an empty list.
     */
    private fun getConnectedDevices(request: Request, callback: (Response) -> Unit){
        // A missing name or address becomes "".
        val list = bleServer.getConnectedDevices()?.map { BleConnectedDevice(it.name?:"",it.address?:"") }
        callback(Response(request.header, list))
    }

    /**
     * Stops the server without touching advertiseCallback, so a stored advertising responder stays
     * set after this.
     */
    private fun stopServer(request: Request, callback: (Response) -> Unit){
        bleServer.stopServer()
        callback(Response(request.header))
    }

}
