/*
 * Wraps Android Bluetooth adapter queries, the system intents that ask the user to turn Bluetooth
 * on or off or open its settings screen, and registration of a receiver for adapter state changes.
 * The adapter is looked up through BluetoothManager on every call and nothing is cached. The
 * register and unregister methods must be called as a pair, with the same context and receiver.
 */
package com.cyvizo.xble.common

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings

object BtSettingHelper {
    /**
     * 判断蓝牙是否已开启
     */
    fun isBluetoothEnable(context: Context): Boolean {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter = bluetoothManager?.adapter
        // A missing BluetoothManager or adapter reads as Bluetooth off, so devices without
        // Bluetooth return false.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    fun enableBlueTooth(activity: Activity) {
        // Started with startActivity rather than for a result, so the caller learns the user's
        // answer only through the state receiver or a later isBluetoothEnable check.
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivity(enableBtIntent)
    }

    fun disableBluetooth(activity: Activity) {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_DISABLE)
        activity.startActivity(enableBtIntent)
    }

    fun jumpBluetoothSetting(activity: Activity) {
        val enableBtIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        activity.startActivity(enableBtIntent)
    }

    fun getYourDeviceAddress(context: Context): String {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter = bluetoothManager?.adapter
        // Returns an empty string when no adapter is available.
        return bluetoothAdapter?.address ?: ""
    }

    /**
     * 注册蓝牙广播：需要时才注册, 要和反注册无缝结合使用，否则报错
     */
    fun registerBluetoothStataReceiver(context: Context, receiver: BroadcastReceiver) {
        val intentFilter = IntentFilter()
        // Only ACTION_STATE_CHANGED is matched, so the receiver hears adapter on/off transitions
        // and nothing about connections or scans.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(receiver, intentFilter)
    }

    /**
     * 反注册蓝牙广播：用完需要释放，要和注册无缝结合使用
     */
    fun unregisterBluetoothStataReceiver(context: Context, receiver: BroadcastReceiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver not currently
        // registered on this context.
        context.unregisterReceiver(receiver)
    }
}
