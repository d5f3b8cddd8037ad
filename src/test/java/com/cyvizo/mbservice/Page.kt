package com.cyvizo.mbservice

import com.cyvizo.xcs.start.PageHost
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The page's side of the bridge for these tests: posts requests through [PageHost] and finds the
 * answers and events the app sent back. [answer] plays the user for other apps' activities.
 */
class Page(answer: (String) -> String = { "cancel" }) {
    val messages = mutableListOf<String>()
    val host = PageHost({ messages.add(it) }, answer)
    private var lastId = 0

    /** Posts a request and returns its answer ({id, code, data, error}). */
    fun call(service: String, method: String, params: Any? = null): JsonObject {
        val id = ++lastId
        host.post(Gson().toJson(mapOf("id" to id, "client" to "web", "service" to service, "method" to method, "params" to params)))
        return waitFor("the answer to $method") { answers().firstOrNull { it["id"].asInt == id } }
    }

    fun answers(): List<JsonObject> = json("response")

    /** The data of each event named [name] of [service], in order. */
    fun events(service: String, name: String): List<JsonObject> = json("event")
        .filter { it["service"].asString == service && it["eventName"].asString == name }
        .map { it["data"].asJsonObject }

    /** Lets the app run until [find] gives a value (at most [seconds]). */
    fun <T> waitFor(what: String, seconds: Int = 20, find: () -> T?): T =
        host.waitFor(seconds * 1000L, { "no $what in $messages" }, find)

    private fun json(type: String) = messages.filter { it.startsWith("{") }
        .map { JsonParser.parseString(it).asJsonObject }
        .filter { it["type"].asString == type }
        .map { it["data"].asJsonObject }
}
