/*
 * Outlet that receives replies to requests and events sent by services.
 */
package com.cyvizo.mbmiddleware

interface MBResponseDelegate {
    fun response(response: WebResponse)
    fun send(event: MBEvent)
}
