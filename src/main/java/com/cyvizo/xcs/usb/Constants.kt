/*
 * Port numbers for the local USB bridge: WebSocket on 65534, web on 65535.
 */
package com.cyvizo.xcs.usb

const val USB_WS_PORT = 65534
const val USB_WEB_PORT = 65535
