/*
 * Carries a possibly null device UUID and wraps itself as the payload of a bluetooth "connected"
 * event.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBEvent

data class BleConnectedEvent(
    val deviceUuid: String?
)  {
    fun toEvent(): MBEvent {
        return MBEvent("bluetooth", "connected", this)
    }
}
