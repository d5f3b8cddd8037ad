/*
 * Carries a possibly null device UUID and wraps itself as the payload of a bluetooth
 * "didLoseConnect" event.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBEvent

data class BleDisconnectEvent(
    val deviceUuid: String?
) {
    fun toEvent(): MBEvent {
        return MBEvent("bluetooth", "didLoseConnect", this)
    }
}
