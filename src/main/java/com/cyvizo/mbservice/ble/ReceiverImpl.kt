package com.cyvizo.mbservice.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Sends a "switchState" event when the adapter has been switched on (true) or off (false); the
 * turning-on and turning-off steps are not reported.
 */
class ReceiverImpl(private val service: MBServiceBle) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> service.delegate.send(BtSwitchState(true).toEvent())
            BluetoothAdapter.STATE_OFF -> service.delegate.send(BtSwitchState(false).toEvent())
        }
    }
}
