/*
 * Routes each incoming RPC request by its method name to an app, system or network action and
 * answers through the given IRpcSend. Parameters arrive as a JSON array parsed with
 * InstructionParse.gson. Host-side effects such as page-path changes, reloads and starting the
 * local service are injected as lambdas, so this class only dispatches. Most branches answer
 * synchronously. findDevice streams one callback per found address and sends its final response
 * later. Unmatched methods fall through to extMethod or raise NoMatchMethodException.
 */
package com.cyvizo.xcs.rpc

import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.debug_test.DebugForTestActivity
import com.cyvizo.xcs.util.ActivityHelper
import com.cyvizo.xcs.util.AppInfoUtil
import com.cyvizo.xcs.util.FindDeviceMultiThreadUtil
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xcs.util.WiFiUtil
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import com.cyvizo.xlink.core.util.NetUtil
import java.util.Locale

class AppRpc(
    private val act: AppCompatActivity
    , private val rpcSend: IRpcSend
    , private val notifyCurrentWebPathChange: (url: String) -> Unit
    , private val reloadWebView: () -> Unit
    , private val startLocalService: () -> Unit
    , private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null
) : IRpc {

    /**
     * Every branch except exit, the extMethod path and findDevice sends its response before
     * returning; findDevice answers from its completion callback instead.
     */
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            //网页接口相关
            "url2InterceptorUrl" -> {
                // Reading params[0] throws if the array is empty or its first element is not a
                // primitive, so callers must always pass the path.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val srcPath = params[0].asString
                val servicePath = FilePathHelper.localPathToServicePath(srcPath)
                rpcSend.sendResponse(rpcRequest, servicePath)
            }
            //当前页面路由改变
            "pagePathChange" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val path = params[0].asString
                notifyCurrentWebPathChange(path)

                rpcSend.sendResponse(rpcRequest, true)
            }
                //重启webview
            "reloadData" -> {
                reloadWebView()
                rpcSend.sendResponse(rpcRequest, true)
            }
                //系统相关
            
            "getOsVersion" -> {//获取OS版本号
                rpcSend.sendResponse(rpcRequest, Build.VERSION.SDK_INT)
            }
            "getFetchFileHost" -> {//获取FetchFileHost路径
                // The trailing slash lets callers append a relative path directly to the host.
                val fetchFileHost = FilePathHelper.baseUrl + "/"
                rpcSend.sendResponse(rpcRequest, fetchFileHost)
            }
            "getAppFilePath" -> {//获取APP数据相关目录
                val appRootPth = FileUtil.getAppRootPth(act)
                val serviceAppFilePath = FilePathHelper.localPathToWebPath(appRootPth)
                rpcSend.sendResponse(rpcRequest, serviceAppFilePath)
            }
            "setStatusBar" -> {//设置状态栏颜色
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val color = params[0].asString
                val lightStatusBars = params[1].asBoolean
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException otherwise; "#FF0000" becomes 0xFFFF0000.
                setStatusBar(Color.parseColor(color), lightStatusBars)
                rpcSend.sendResponse(rpcRequest, true)
            }
            "getOsPlatform" -> {//获取OS平台
                rpcSend.sendResponse(rpcRequest, "Android")
            }
            "openDebugPage" -> {//打开Debug页面
                // Opening the activity is posted to the UI thread, and the response goes out at
                // once without waiting for it to appear.
                act.runOnUiThread {
                    DebugForTestActivity.start(act)
                }
                rpcSend.sendResponse(rpcRequest, true)
            }
            "findDevice" -> {//扫描局域网设备
                // A run or test on a host sets this (to 127.0.0.1) so the sweep stays on its loopback.
                val currentIp = System.getProperty(FindDeviceMultiThreadUtil.BASE_IP_PROPERTY)
                    ?: NetUtil.getLocalIPAddress().hostAddress
                // Each discovered IP is sent as a callback tied to this same request. The trailing
                // lambda runs when the sweep ends and sends the single final response, the char
                // '1'.
                FindDeviceMultiThreadUtil.findDevice(currentIp, 260,
                    { ip ->
                        rpcSend.sendCallback(rpcRequest, ip)
                    }) {
                    rpcSend.sendResponse(rpcRequest, '1')
                }

            }
            "stopFindDevice" -> {
                // Stopping responds '1' immediately; whether a running findDevice still sends its
                // own completion response depends on FindDeviceMultiThreadUtil.
                FindDeviceMultiThreadUtil.stopDiscovery()
                rpcSend.sendResponse(rpcRequest, '1')
            }
            "startLocalService" -> {//启动本地服务
                startLocalService()
                rpcSend.sendResponse(rpcRequest, "success")
            }
            "appContentId" -> {//获取AppContentId
                rpcSend.sendResponse(rpcRequest, "xcs-mobile-android")
            }
            "updateAppVersion" -> {//更新apk版本
                // 要打开的Google Play内页链接URL
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Empty string means no URL was supplied; it is replaced with the Play Store link
                // below.
                var url = ""
                if (!params.isEmpty) {
                    url = params[0].asString
                }
                //根据地区设置，中国区特殊化
                val country = Locale.getDefault().country
                val packageName = act.packageName
                // Outside "cn" the supplied URL is always discarded. A "US" locale with param "x"
                // opens the Play Store page for this package, while "CN" keeps "x".
                if (country.lowercase(Locale.getDefault()) != "cn") {
                    url = "https://play.google.com/store/apps/details?id=$packageName"
                }
                // This covers the "cn" case with no or an empty parameter, which also ends on the
                // Play Store link.
                if (TextUtils.isEmpty(url)) {
                    url = "https://play.google.com/store/apps/details?id=$packageName"
                }
                act.runOnUiThread {
                    IntentUtil.openBrowser(act, url)
                }
                rpcSend.sendResponse(rpcRequest, true)
            }
            "getAppVersion" -> {//获取app版本号
                rpcSend.sendResponse(rpcRequest, AppInfoUtil.getVersionName(act))
            }
            "getAppBuildVersion" -> {//获取app Build版本号
                rpcSend.sendResponse(rpcRequest, AppInfoUtil.getVersionCode(act))
            }
            "isVpnOpen" -> {//判断vpn是否打开
                rpcSend.sendResponse(rpcRequest, WiFiUtil.checkVpnOpen())
            }
            "exit" -> {
                // No response is sent here, so the caller's request stays unanswered.
                ActivityHelper.exitApp()
            }

            else -> {
                // Once it is handed to extMethod, that handler owns the request, including sending
                // any response. Without it, the exception carries both the service and method
                // names.
                val ext = extMethod
                if (ext != null) {
                    ext.invoke(rpcRequest)
                } else {
                    throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
                }
            }
        }
    }

    /**
     * 设置状态栏颜色
     */
    private fun setStatusBar(color: Int, isLightStatusBars: Boolean) {
        // Applies the colour and light-icon flag to this activity's window through
        // StatusBarHelper.
        StatusBarHelper.setStatusBar(this.act, color, isLightStatusBars)
    }

}
