package com.cyvizo.xcs.rpc

import android.content.Intent
import android.webkit.WebView
import com.cyvizo.xcs.start.PageHost
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The page's side of the xnative, cognitive and outside-the-bridge tests: posts bridge messages
 * through [PageHost] (or to another WebView's own `LinkNative`) and reads back what the app sent
 * to the pages.
 */
class NativePage(answer: (String) -> String = { "cancel" }) {
    val messages = CopyOnWriteArrayList<String>()

    val host = PageHost({ messages.add(it) }, answer)
    val activity get() = host.activity
    private var lastId = 0

    /** Posts [method] of [service] with [params] (positional for the x* services), returns its id. */
    fun post(method: String, vararg params: Any?, service: String = "xnative", to: WebView? = null): Int {
        val id = ++lastId
        val message = Gson().toJson(
            mapOf("id" to id, "client" to "web", "service" to service, "method" to method,
                "params" to (if (service.startsWith("x")) params.toList() else params.firstOrNull()))
        )
        if (to == null) {
            host.post(message)
        } else {
            val bridge = shadowOf(to).getJavascriptInterface("LinkNative")
            bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
            host.settle()
        }
        return id
    }

    /** Posts and waits for the answer ({id, data, error, code}). */
    fun call(method: String, vararg params: Any?, service: String = "xnative", to: WebView? = null): JsonObject =
        answer(post(method, *params, service = service, to = to))

    fun answer(id: Int, seconds: Int = 20): JsonObject = waitFor("the answer to $id", seconds) { answerOrNull(id) }

    fun answerOrNull(id: Int): JsonObject? = json("response").firstOrNull { it["id"].asInt == id }

    /** The data of each event named [name], in order. */
    fun events(name: String): List<JsonObject> = json("event").filter { it["eventName"].asString == name }

    /** The intents PageHost saw the app start, in order. */
    fun intents(): List<Intent> = messages.filter { it.startsWith("intent: ") }
        .map { Intent.parseUri(it.removePrefix("intent: ").substringBeforeLast(" requestCode="), 0) }

    /** Lets the app run until [find] gives a value (at most [seconds]). */
    fun <T> waitFor(what: String, seconds: Int = 20, find: () -> T?): T =
        host.waitFor(seconds * 1000L, { "no $what in $messages" }, find)

    /** The main page's messages and the in-app page's (marked `in-app`) alike. */
    private fun json(type: String) = messages.map { it.removePrefix("in-app ") }.filter { it.startsWith("{") }
        .map { JsonParser.parseString(it).asJsonObject }
        .filter { it["type"].asString == type }
        .map { it["data"].asJsonObject }
}
