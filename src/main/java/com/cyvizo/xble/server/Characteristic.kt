/*
 * Describes one characteristic for addService: its UUID string plus writable and notifiable flags.
 */
package com.cyvizo.xble.server

data class Characteristic(val uuid: String, val writable: Boolean, val notifiable: Boolean)
