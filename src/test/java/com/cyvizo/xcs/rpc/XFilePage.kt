package com.cyvizo.xcs.rpc

import androidx.core.content.FileProvider
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xlink.core.util.FileUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The page's side of the xfile tests: posts bridge messages through [PageHost] and reads back the
 * answers and events the app sends to the page.
 */
class XFilePage(answer: (String) -> String = { "cancel" }) {
    init {
        // FileProvider keeps each authority's roots in a static map, while each test has its own
        // app folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    val messages = CopyOnWriteArrayList<String>()
    val host = PageHost({ messages.add(it) }, answer)
    val activity get() = host.activity
    val root: File get() = FileUtil.getAppRootFile(activity)
    private var lastId = 0

    /** Posts [method] with the positional [params] and returns its answer ({id, data, error, code}). */
    fun call(method: String, vararg params: Any?, service: String = "xfile"): JsonObject =
        answer(post(method, *params, service = service))

    fun post(method: String, vararg params: Any?, service: String = "xfile"): Int {
        val id = ++lastId
        val request = JsonObject().apply {
            addProperty("id", id)
            addProperty("client", "web")
            addProperty("service", service)
            addProperty("method", method)
            add("params", Gson().toJsonTree(params))
        }
        host.post(request.toString())
        return id
    }

    fun answer(id: Int): JsonObject = waitFor { answers().firstOrNull { it["id"].asInt == id } }

    fun answers(): List<JsonObject> = parsed("response")

    /** The data of each event named [method], in order. */
    fun events(method: String): List<JsonElement> =
        parsed("event").filter { it["eventName"].asString == method }.map { it["data"] }

    /** Lets the app work until [get] gives a value, at most [maxMillis]. */
    fun <T> waitFor(maxMillis: Long = 20_000, get: () -> T?): T =
        host.waitFor(maxMillis, { "nothing came; the page got: $messages" }, get)

    /** A file under the app root, with its folders made. */
    fun file(path: String, text: String? = null): File = File(root, path).apply {
        parentFile?.mkdirs()
        if (text != null) writeText(text)
    }

    private fun parsed(type: String): List<JsonObject> = messages.filter { it.startsWith("{") }
        .map { JsonParser.parseString(it).asJsonObject }
        .filter { it["type"].asString == type }
        .map { it["data"].asJsonObject }
}
