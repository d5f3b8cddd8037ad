package com.cyvizo.xcs.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.R
import com.cyvizo.xcs.start.PageHost
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The page's side of the camera tests: posts bridge messages through [PageHost], keeps what the app
 * sends back, finds the app's activities it starts and hands their results back to MainActivity as
 * Android does when one of them finishes.
 */
class CameraPage(answer: (String) -> String = { "cancel" }) {
    val messages = CopyOnWriteArrayList<String>()
    val host = PageHost({ messages.add(it) }, answer)
    val activity get() = host.activity
    private val created = CopyOnWriteArrayList<Activity>()
    private var lastId = 0

    init {
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { created.add(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Posts [method] with the positional [params]; its id. */
    fun post(service: String, method: String, vararg params: Any?): Int = postJson(service, method, Gson().toJson(params))

    /**
     * Posts [method] with [params] as JSON (an array or an object) to the page's bridge, as the
     * page does, and lets the app work; its id. Many of these calls are answered only later, when
     * a screen closes, so this does not wait for the answer ([answer] does).
     */
    fun postJson(service: String, method: String, params: String): Int {
        val id = ++lastId
        val linkNative = shadowOf(activity.webView).getJavascriptInterface("LinkNative")
        linkNative.javaClass.getMethod("postMessage", String::class.java)
            .invoke(linkNative, """{"id":$id,"client":"web","service":"$service","method":"$method","params":$params}""")
        host.settle()
        return id
    }

    /** The answer ({id, data, error, code}) to request [id]. */
    fun answer(id: Int): JsonObject = waitFor {
        parsed().firstOrNull { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }
            ?.get("data")?.asJsonObject
    }

    fun hasAnswer(id: Int) = parsed().any { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }

    private fun parsed() = messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }

    /** The local file a service path answered to the page names. */
    fun localFile(servicePath: String) = File(FilePathHelper.requestHttpPathToLocalPath(servicePath))

    /** The last activity of type [T] the app started. */
    inline fun <reified T : Activity> launched(): T = waitFor { launchedOf(T::class.java) }

    fun <T : Activity> launchedOf(type: Class<T>): T? = created.filterIsInstance(type).lastOrNull()

    /**
     * What Android does when [finished] ends: its result goes to MainActivity's onActivityResult,
     * unless the host already hands results on (it then says "finished: …").
     */
    fun returnResult(finished: Activity) {
        if (!finished.isFinishing) fail("${finished.javaClass.simpleName} has not finished")
        host.settle()
        if (messages.none { it.startsWith("finished: ") }) {
            val shadow = shadowOf(finished)
            shadowOf(activity).receiveResult(finished.intent, shadow.resultCode, shadow.resultIntent)
            host.settle()
        }
    }

    /** The screen shown in [activity]'s navigation host. */
    fun screen(activity: FragmentActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    /** Lets the app work until [get] gives a value, at most [maxMillis]. */
    fun <T> waitFor(maxMillis: Long = 20_000, get: () -> T?): T =
        host.waitFor(maxMillis, { "nothing came; the page got: $messages" }, get)

    fun grantCamera() = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

    /** The device's network reaches the internet. */
    fun connectNetwork() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    companion object {
        /** A JPEG of [width] × [height] at [path]: the left half red, the right half blue. */
        fun photo(path: String, width: Int = 120, height: Int = 90): File {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) Color.RED else Color.BLUE)
            return File(path).apply {
                parentFile?.mkdirs()
                outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            }
        }
    }
}
