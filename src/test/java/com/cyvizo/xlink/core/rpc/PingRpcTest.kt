package com.cyvizo.xlink.core.rpc

import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xlink.core.util.PageLog
import com.cyvizo.xlink.core.util.request
import com.cyvizo.xlink.core.util.setWifiConnected
import com.cyvizo.xlink.core.util.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pings go to loopback addresses only. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PingRpcTest {
    private val page = PageLog()
    private val host = PageHost(page)

    private fun post(id: Int, method: String, params: String) = host.post(request(id, "xping", method, params))

    private fun data(id: Int) = page.answer(id)!!["data"].toString()

    @Test
    fun reachabilityIsAnswered() {
        setWifiConnected(host.activity, true)
        post(1, "pingOnceCheck", """["127.0.0.1"]""")
        post(2, "isIgnorePingResult", """[true,"127.0.0.1"]""")
        post(3, "pingHeartCheck", """["127.0.0.1"]""")
        post(4, "pingHeartStop", """["127.0.0.1"]""")

        assertEquals(listOf("[true]", "[true]", "[true]", "[true]"), (1..4).map { data(it) })
    }

    @Test
    fun withoutWifiOrAnAddressThePingFails() {
        setWifiConnected(host.activity, false)
        post(1, "pingOnceCheck", """["127.0.0.1"]""")
        post(2, "pingOnceCheck", "[]")

        assertEquals("[false]", data(1))
        assertEquals(1, page.answer(2)!!["code"].asInt)
    }

    @Test
    fun aRunningHeartbeatCallsBackOnceWhenWifiIsLost() {
        setWifiConnected(host.activity, true)
        post(1, "pingHeartCheck", """["127.0.0.1"]""")
        post(2, "pingHeartCheck", """["127.0.0.2"]""")
        post(3, "pingHeartStop", """["127.0.0.2"]""")
        host.waitFor(1500) { false }
        assertEquals(0, page.events("pingHeartCheck").size)

        setWifiConnected(host.activity, false)
        host.waitFor(5000) { page.events("pingHeartCheck").isNotEmpty() }
        host.waitFor(2500) { false }

        assertEquals(listOf("""["127.0.0.1"]"""), page.events("pingHeartCheck").map { it.toString() })
    }
}
