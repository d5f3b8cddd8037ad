/*
 * Declares UUID strings for one BLE messaging service and its notify and write characteristics.
 */
package com.cyvizo.xcs.bleCommon

const val BLE_MESSAGE_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
const val NOTIFY_MESSAGE_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
const val WRITE_MESSAGE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
