package com.cyvizo.mbmiddleware

import android.app.Activity
import com.cyvizo.xcs.MBServiceOSType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiddleCenterTest {
    private val responses = LinkedBlockingQueue<WebResponse>()
    private val events = LinkedBlockingQueue<MBEvent>()
    private val delegate = object : MBResponseDelegate {
        override fun response(response: WebResponse) {
            responses.add(response)
        }

        override fun send(event: MBEvent) {
            events.add(event)
        }
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A service that answers "echo" with its "text" param and knows no other method. */
    private val echoType = object : MBServiceType {
        override val name = "echo"

        override fun getService(delegate: MBResponseDelegate) = object : MBService {
            override val delegate = delegate

            override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
                when (request.method) {
                    "echo" -> callback(Response(request.header, request.getParam<String>("text")))
                    else -> throw NoMatchMethodException(request.service, request.method)
                }
            }
        }
    }

    private fun center() = MiddleCenter(delegate).apply { register(listOf(echoType, MBServiceOSType(activity))) }

    private fun answer(json: String): WebResponse {
        center().receive(activity, json)
        return responses.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun requestReachesItsServiceAndTheAnswerComesBack() {
        val response = answer("""{"id":7,"client":"web","service":"echo","method":"echo","params":{"text":"hi"}}""")
        assertEquals(WebResponse(7, "echo", "echo", "web", "hi", ""), response)
        assertEquals(0, response.code)
    }

    @Test
    fun errorsComeBackAsErrorAnswersOfTheRequest() {
        val unknownService = answer("""{"id":1,"service":"nothing","method":"x","params":{}}""")
        assertEquals(1, unknownService.id)
        assertEquals(1, unknownService.code)
        assertTrue(unknownService.error!!.contains("nothing"))

        val unknownMethod = answer("""{"id":2,"service":"echo","method":"shout","params":{}}""")
        assertEquals(1, unknownMethod.code)
        assertTrue(unknownMethod.error!!.contains("shout"))

        val noMethod = answer("""{"id":3,"service":"echo","method":"","params":{}}""")
        assertTrue(noMethod.error!!.endsWith(ParseMethodException().message!!))
        val missingMethod = answer("""{"id":6,"service":"echo","params":{}}""")
        assertTrue(missingMethod.error!!.endsWith(ParseMethodException().message!!))

        val badId = answer("""{"id":-1,"service":"echo","method":"echo","params":{}}""")
        assertTrue(badId.error!!.endsWith(ParseModelException().message!!))

        val noParams = answer("""{"id":4,"service":"echo","method":"echo"}""")
        assertTrue(noParams.error!!.endsWith("Params is null"))
    }

    @Test
    fun xServiceAnswersThroughRpcInstructionSend() {
        val response = answer("""{"id":5,"client":"web","service":"os","method":"getPlatform","params":[]}""")
        assertEquals(5, response.id)
        assertEquals("os", response.service)
        assertEquals("getPlatform", response.method)
        assertEquals("Android", response.data)
        assertEquals(0, response.code)
        assertTrue(answer("""{"id":6,"client":"web","service":"os","method":"getFontPaths","params":[]}""").data is List<*>)
        assertNull(events.poll())
    }
}
