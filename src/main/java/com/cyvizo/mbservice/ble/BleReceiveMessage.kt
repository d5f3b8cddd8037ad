/*
 * Carries a message of any type with the device, service and characteristic UUIDs it came from,
 * and wraps itself as the payload of a bluetooth "bleReceive" event.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBEvent

data class BleReceiveMessage(
        val deviceUuid: String,
        val serviceUuid: String,
        val characteristicUuid: String,
        val msg: Any
    ) {

        fun toEvent(): MBEvent {
            return MBEvent("bluetooth", "bleReceive", this)
        }

    }
