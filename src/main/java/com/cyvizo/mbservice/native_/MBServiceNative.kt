/*
 * Handles requests for the "native" service. process picks a handler by the method name in the
 * request header. Each handler reads its params through requireParam, does its platform work on
 * the given activity, and answers through the callback with the request's own header. Network
 * changes arrive later as events through the delegate, not as responses, and use the single
 * callback kept in networkCallback. Reloading is handed to the optional onWebViewReload passed to
 * the constructor.
 */
package com.cyvizo.mbservice.native_

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import androidx.core.view.WindowCompat
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xlink.core.util.NetWorkUtil
import com.cyvizo.mbservice.utils.runOnUIThread
import java.util.Locale
import kotlin.system.exitProcess

class MBServiceNative(
    override val delegate: MBResponseDelegate,
    private val onWebViewReload: (() -> Unit)? = null
) : MBService {

    /**
     * Holds the callback that startListeningNetworkState registered, so the next call can
     * unregister it first. It is null until the first call.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun process(activity: Activity, request: Request, callback: ((Response) -> Unit)) {
        // getSystemFontPath answers with a fixed path, and exit ends the process without
        // answering. An unknown method throws NoMatchMethodException carrying both the service and
        // method names.
        when (request.header.method) {
            "isNetConnected" -> {
                isNetConnected(activity, request, callback)
            }
            "startListeningNetworkState" -> {
                startListeningNetworkState(activity, request, callback)
            }
            "jumpGooglePlayPage" -> {
                jumpGooglePlayPage(activity, request, callback)
            }
            "openBrowser" -> {
                openBrowser(activity, request, callback)
            }
            "getAppInfo" -> {
                getAppInfo(activity, request, callback)
            }
            "setStatusBar" -> {
                setStatusBar(activity, request, callback)
            }
            "getSystemFontPath" -> callback(Response(request.header, "/system/fonts"))
            "reloadData" -> reloadData(request, callback)
            "updateLanguageType" -> updateLanguageType(activity, request, callback)
            "exit" -> exitProcess(0)
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }
    }

    /**
     * Reads a named value from the request's object params; values of another type
     * are converted through a JSON round trip.
     */
    private inline fun <reified T : Any> Request.requireParam(paramName: String): T {
        // The checks run in order. Null params and an empty map raise ParamsException, but params
        // that are not a map raise a plain RuntimeException instead.
        val params = params ?: throw ParamsException("Params is null")
        if (params !is Map<*, *>) {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        if (params.isEmpty()) {
            throw ParamsException("Params is empty")
        }
        return try {
            params[paramName] as T
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            // A value of a different type is rebuilt through JSON. For example, a number delivered
            // as Double 5.0 becomes the text 5.0 and is read back by Gson as the requested type,
            // such as Int.
            val json = Gson().toJson(params[paramName])
            Gson().fromJson(json, T::class.javaObjectType)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
    }

    private fun isNetConnected(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // The state from NetWorkUtil goes back unchanged as the response body.
        val state = NetWorkUtil.getNetworkConnectedState(activity)
        callback(Response(request.header, state))
    }

    private fun startListeningNetworkState(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Each call replaces the previously registered callback. Android reports a current default
        // network right after registration, so a true event can follow immediately.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        // Changes go through the delegate, not the callback. onAvailable sends true and onLost
        // sends false, both under service "native" and event name "networkStateChange".
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                delegate.send(MBEvent("native", "networkStateChange", true))
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                delegate.send(MBEvent("native", "networkStateChange", false))
            }
        }.also { connectivityManager.registerDefaultNetworkCallback(it) }
        // This answer only confirms the registration and carries no state. Callers learn the state
        // from the events or from isNetConnected.
        callback(Response(request.header))
    }

    private fun updateLanguageType(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val language: String = request.requireParam("language")
        // The configuration is copied before its locale changes. Only the exact value "zh-CN"
        // selects Locale.CHINA; any other string, such as "zh-TW" or "en", selects English.
        val config = Configuration(activity.resources.configuration)
        //设置应用语言类型
        config.setLocale(if (language == "zh-CN") Locale.CHINA else Locale.ENGLISH)
        //更新配置
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
        callback(Response(request.header))
    }

    private fun reloadData(request: Request, callback: (Response) -> Unit) {
        onWebViewReload?.invoke()
        callback(Response(request.header))
    }

    private fun setStatusBar(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Both params are read before any window work. A missing or unconvertible value therefore
        // throws before the status bar is touched.
        val color = request.requireParam<Int>("color")
        val isLightStatusBars = request.requireParam<Boolean>("isLightStatusBars")
        runOnUIThread {
            val window = activity.window
            WindowCompat.setDecorFitsSystemWindows(activity.window, true)
            window.statusBarColor = color
            val wic = WindowCompat.getInsetsController(window, window.decorView)
            // True asks for dark status bar icons that suit a light bar color.
            wic.isAppearanceLightStatusBars = isLightStatusBars
        }
        callback(Response(request.header))
    }

    private fun jumpGooglePlayPage(activity: Activity, request: Request, callback: (Response) -> Unit) {
        try {
            // The market scheme opens the store app for this app's own package. If no activity
            // handles it, the same page opens as a web URL.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=${activity.packageName}")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")
                )
            )
        }
        callback(Response(request.header))
    }

    private fun openBrowser(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val url: String = request.requireParam("url")
        // The scheme of the given url decides which app handles the view intent.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(browserIntent)
        callback(Response(request.header))
    }

    private fun getAppInfo(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Declared locally, so the field names appVersionName and versionCode shape the response
        // body and the type is not visible outside this method.
        data class AppInfo(
            val appVersionName : String,
            val versionCode : Int
        )

        val appVersionName =
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        val versionCode =
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        callback(
            Response(
                request.header,
                AppInfo(appVersionName, versionCode)
            )
        )
    }

}
