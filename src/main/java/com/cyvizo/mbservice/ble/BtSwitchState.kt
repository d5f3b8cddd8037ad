/*
 * Carries a Boolean switch state and wraps itself as the payload of a bluetooth "switchState"
 * event.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBEvent

class BtSwitchState(val state: Boolean) {
    fun toEvent(): MBEvent {
        return MBEvent("bluetooth", "switchState", this)
    }
}
