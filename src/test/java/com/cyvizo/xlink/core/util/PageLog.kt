package com.cyvizo.xlink.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.cyvizo.xcs.start.PageHost
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the app sent to the page during a test (PageHost's lines), read as JSON.
 */
class PageLog : (String) -> Unit {
    val lines = mutableListOf<String>()

    override fun invoke(line: String) {
        lines.add(line)
    }

    private fun messages() = lines.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }

    /** The answer to request [id] (its data, error and code), or null while none came. */
    fun answer(id: Int): JsonObject? = messages()
        .firstOrNull { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }
        ?.getAsJsonObject("data")

    /** The data of each event named [name], in order. */
    fun events(name: String): List<JsonElement> = messages()
        .filter { it["type"].asString == "event" && it["data"].asJsonObject["eventName"].asString == name }
        .map { it["data"].asJsonObject["data"] ?: JsonNull.INSTANCE }

    fun intents(): List<String> = lines.filter { it.startsWith("intent: ") }
}

/** A bridge message as the page posts it. */
fun request(id: Int, service: String, method: String, params: String) =
    """{"id":$id,"client":"web","service":"$service","method":"$method","params":$params}"""

/** Lets the host run until [done] holds or [maxMillis] have passed. */
fun PageHost.waitFor(maxMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + maxMillis
    while (!done() && System.currentTimeMillis() < end) settle(quietMillis = 100, maxMillis = 500)
}

/** The device's active network becomes a WiFi network with internet, or a network with neither. */
fun setWifiConnected(context: Context, connected: Boolean) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (connected) {
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}
