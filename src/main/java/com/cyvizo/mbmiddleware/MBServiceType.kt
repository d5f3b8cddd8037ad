/*
 * Factory that builds a named service bound to a response delegate.
 */
package com.cyvizo.mbmiddleware

interface MBServiceType {
    /**
     * 注册的ServiceType名称
     */
    val name: String

    fun getService(delegate: MBResponseDelegate): MBService
}
