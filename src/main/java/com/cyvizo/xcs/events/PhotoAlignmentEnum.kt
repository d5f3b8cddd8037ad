/*
 * Five constants, each holding a string value identical to its constant name.
 */
package com.cyvizo.xcs.events

enum class PhotoAlignmentEnum(val value: String) {
    materialIdentify("materialIdentify"),
    canvasInsert("canvasInsert"),
    sendToComputer("sendToComputer"),
    saveQRCode("saveQRCode"),
    crossPlatformTransfer("crossPlatformTransfer"),
}
