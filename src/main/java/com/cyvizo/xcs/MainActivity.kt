/*
 * Hosts the app's main WebView page and bridges it to native services. onCreate copies bundled
 * assets and configures the WebView. Once the material JSON is saved it calls initLive, which
 * registers the services in a MiddleCenter, adds the LinkNative JavaScript bridge and starts a
 * local HTTP server. The server's port becomes FilePathHelper.httpBaseUrl before the first page
 * loads. Page messages reach the center through postMessage, and replies return through response
 * and send as JSON handed to every frame and to window.openApi.linkNativeCallBack. Foreign links
 * open in a WebViewFragment over fragmentFl, while lifecycle, back and focus events are reported
 * to the page through window.openApi calls.
 */
package com.cyvizo.xcs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.IPermissionsResult
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.mbmiddleware.WebResult
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.fragment.WebViewFragment
import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.LoginHelper
import com.cyvizo.xcs.login.LoginType
import com.cyvizo.xcs.login.SuccessResult
import com.cyvizo.xcs.usb.XCSAdbClient
import com.cyvizo.xcs.util.AppInfoUtil
import com.cyvizo.xcs.util.DebounceTask
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.KeyboardHeightDetector
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.MaterialFileUtil
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.WebViewCookieHelper
import com.cyvizo.xcs.util.debug.DebugHelper
import com.cyvizo.xcs.util.hotspots.HotspotUtil
import com.cyvizo.xcs.util.schema.SchemaHelper
import com.cyvizo.xcs.util.splash.SplashHelper
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import com.cyvizo.xcs.web.LiveService
import com.cyvizo.xlink.core.util.FileUtil
import com.yanzhenjie.andserver.util.UrlCoder
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbservice.ble.MBServiceBleType
import com.cyvizo.mbservice.cognitive.MBServiceCognitiveType
import com.cyvizo.mbservice.download.MBServiceDownloadType
import com.cyvizo.mbservice.file.MBServiceFileType
import com.cyvizo.mbservice.localservice.MBServiceLocalServiceType
import com.cyvizo.mbservice.localservice.server.ServerManager
import com.cyvizo.mbservice.native_.MBServiceNativeType
import com.cyvizo.mbservice.permission.MBServicePermissionType
import com.cyvizo.mbservice.upload.MBServiceUploadType
import com.cyvizo.xcs.js_service.DatabaseServiceType

/**
 * Implements MBResponseDelegate through response and send, which turn each reply or event into
 * JavaScript run on the main webView.
 */
class MainActivity : AppCompatActivity(), MBResponseDelegate {
    /**
     * The splash container; hideLoadingLayout detaches it from its parent, and showLoadingLayout
     * re-adds it to containerRoot.
     */
    private var loadingLayout: ViewGroup? = null
    private var splashHelper: SplashHelper? = null
    lateinit var webView: WebView
        private set
    private var webViewFragment: WebViewFragment? = null
    private val containerRoot by lazy {
        findViewById<ConstraintLayout>(R.id.container_root)
    }
    /**
     * Created in initLive; before that, startLocalService and the calls in onDestroy do nothing
     * because of the safe calls.
     */
    private var mServerManager: ServerManager? = null
    private var serverPort: Int = 0
    /**
     * Stays empty unless the launching intent had a "path" extra. In that case it holds the
     * URL-encoded localhost path that loadUrl appends as the fileUrl query parameter. Nothing here
     * clears it, so later loads carry it too.
     */
    private var saveFirstXcsPath = ""
    /**
     * True from the end of onCreate until the first onPageFinished, which consumes it to send
     * onDidActive(true,false) once; while it is set, onResume sends no activation of its own.
     */
    private var isFirstOpened = false
    /**
     * Makes the first onResume skip the page's onDidActive call, because the first page load
     * reports activation itself.
     */
    private var isFirstResume = true
    /**
     * Shared by onPause and the recent-apps broadcast, so both paths end in handlePagePause
     * through one task built with a 1000 ms value.
     */
    private val debounceTask = DebounceTask({ handlePagePause() }, 1000L)
    private lateinit var listenerKeyReceiver: MyReceiver
    private lateinit var keyboardHeightDetector: KeyboardHeightDetector

    private lateinit var db: AppDatabase


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        DeviceManager.bindActivity(this)

        // The main, exts and l10n assets are copied synchronously on the main thread before any
        // view is set, so the page loaded later by initLive finds them; the measured time is only
        // printed.
        var start = System.currentTimeMillis()
        ExtResHelper.copyAppMain(this, "main")
        ExtResHelper.copyAppExts(this, "exts")
        ExtResHelper.checkNewExts(this)
        ExtResHelper.copyAppLang(this, "l10n")
        var time = System.currentTimeMillis() - start
        println("CopyAppAssets execution time: $time ms")


        db = AppDatabase.getDatabase(applicationContext)
        // Must run before initLive's loadUrl, which reads the saveFirstXcsPath set here from the
        // "path" extra.
        openXcsProjectAfter(intent)
        keepScreenLight()
        fitsSystemWindows()
        WebView.setWebContentsDebuggingEnabled(true)
        setContentView(R.layout.activity_main)
        // webView is lateinit, so it has to be assigned here, right after setContentView, before
        // setWebView, the splash setup and every helper that touches it.
        webView = findViewById<WebView>(R.id.webView)
        CookieManager.setAcceptFileSchemeCookies(true)
        var cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        loadingLayout = findViewById(R.id.loadingLayout)
        splashHelper = SplashHelper()
        // hideLoadingLayout disposes splashHelper and sets it to null; showLoadingLayout creates a
        // new one when needed.
        splashHelper!!.init(loadingLayout)
        setWebView()
        // Page loading waits for this callback. initLive, which starts the server and loads the
        // URL, runs only after the material JSON is saved, and it first hops to the UI thread.
        MaterialFileUtil.saveMaterialToDb(applicationContext, "material.json") {
            runOnUiThread {
                initLive(intent)
            }
        }
        // Set while the first load is still pending; it is read by the first onPageFinished and by
        // onResume.
        isFirstOpened = true
        listenerHomeKey()
        registerLogin()
        // Handles a scheme carried by the launching intent; onNewIntent does the same with
        // "onNewIntent" as the source.
        checkSchema(intent, "onCreate")
        // copy correct resource
        copyCorrectResource()
        SensorsTrack.instance.setWebView(webView)
        DeviceManager.adjustActivityWidthIfTablet(containerRoot)

        XCSAdbClient.register(this, webView)
        // 初始化键盘高度检测器，并开始监听
        keyboardHeightDetector = KeyboardHeightDetector(containerRoot, webView, this)
        keyboardHeightDetector.startListening()
    }

    /**
     * Called only from the first onPageFinished, so the version check and the language setting
     * that follows it happen once per activity.
     */
    private fun checkWebViewVersion() {
        // The script takes the last user-agent token matching "chrome" case-insensitively and
        // returns its major number, or 100 when there is no such token. For a token
        // Chrome/88.0.4324.93 it returns 88, which is below 89 and shows the blocking dialog.
        val checkWebViewVersion = "function getChromeVersion() {\n" +
                "    var arr = navigator.userAgent.split(' '); \n" +
                "    var chromeVersion = '';\n" +
                "    for(var i=0;i < arr.length;i++){\n" +
                "        if(/chrome/i.test(arr[i]))\n" +
                "        chromeVersion = arr[i]\n" +
                "    }\n" +
                "    if(chromeVersion){\n" +
                "        return Number(chromeVersion.split('/')[1].split('.')[0]);\n" +
                "    } else {\n" +
                "        return 100;\n" +
                "    }\n" +
                "}\n" +
                "getChromeVersion();"
        // evaluateJavascript hands back the result as JSON text, so a number arrives as digits. A
        // result such as null fails toInt inside the try, and that also skips the delayed
        // setAppLanguage.
        webView.evaluateJavascript(checkWebViewVersion) { version ->
            try {
                println("webViewVersion = $version")
                if (!TextUtils.isEmpty(version)) {
                    version.toInt().let {
                        if (version.toInt() < 89) {
                            showLowWebViewVersionDialog()
                        }
                    }
                }
                // The saved language is applied 100 ms later whether or not the dialog was shown.
                webView.postDelayed({
                    setAppLanguage()
                }, 100)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The dialog can't be cancelled, and its only button finishes the activity, so the app cannot
     * be used past it.
     */
    private fun showLowWebViewVersionDialog() {
        webView.post {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setIcon(R.mipmap.ic_launcher)
            alertDialog.setMessage(getString(R.string.str_webview_version_tip))
            alertDialog.setCancelable(false)
            alertDialog.setPositiveButton(R.string.i_know) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            alertDialog.show()
        }
    }

    /**
     * Adds the debug view; its callback switches to landscape only when quick-open mode is on and
     * the intent's "url" extra contains ":5001".
     */
    private fun debug() {
        DebugHelper.addDebugView(this) {
            val intent = getIntent()
            val url = intent?.getStringExtra("url")
            if (TextUtils.isEmpty(url) || !DebugHelper.isQuickOpenMode(this)) {
                return@addDebugView
            }
            if (url!!.contains(":5001")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    private fun checkSchema(intent: Intent?, from: String) {
        // 如果当前正在提示框界面，关闭webViewFragment弹框，执行schema任务
        if (isWebFragmentVisible()) {
            // Only a fragment whose showHeader argument is true, which is the default when the
            // argument is absent, gets closed. A headerless fragment stays open while SchemaHelper
            // handles the intent.
            if (webViewFragment?.arguments?.getBoolean("showHeader", true) == true) {
                finishWebFragment()
            }
        }
        SchemaHelper.onHandlerSchema(intent, webView, from)
    }

    private fun copyCorrectResource() {
        // Runs on the IO dispatcher inside lifecycleScope, so it does not block onCreate and is
        // cancelled if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            OpenCVHelper.copyCorrectResource(this@MainActivity)
        }
    }

    private fun registerLogin() {
        // Google and Apple sign-in both report through handleLoginEvent; a Google error with code
        // 12500 also shows the localized "app_v2_2.google_play_services" toast.
        LoginHelper.instance.registerLogin(this, arrayOf(LoginType.GOOGLE, LoginType.APPLE), {
            handleLoginEvent(it)
        }, {
            handleLoginEvent(null, it)
            if (it.type == LoginType.GOOGLE && it.errorCode == 12500) {
                Toast.makeText(this, LanguageUtil.getLanguageString("app_v2_2.google_play_services"), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun handleLoginEvent(successResult: SuccessResult? = null, errorResult: ErrorResult? = null) {
        // A visible WebViewFragment takes the result itself. Otherwise the center calls
        // loginSuccess or loginError on its ILoginResult callbacks, passing the result typed by
        // its runtime class.
        webViewFragment?.takeIf { it.isVisible }?.let {
            it.executeLoginEvent(successResult, errorResult)
        } ?: run {
            successResult?.let {
                center.onCallback(ILoginResult::class.java, "loginSuccess", { method, target ->
                    method.invoke(target, it)
                }, it.javaClass)
            }
            errorResult?.let {
                center.onCallback(ILoginResult::class.java, "loginError", { method, target ->
                    method.invoke(target, it)
                }, it.javaClass)
            }
        }
    }

    private fun listenerHomeKey() {
        listenerKeyReceiver = MyReceiver()
        val intentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // Registered as exported so the system's close-system-dialogs broadcast can arrive;
        // onDestroy unregisters it.
        registerReceiver(listenerKeyReceiver, intentFilter, RECEIVER_EXPORTED)
    }

    private fun setAppLanguage() {
        // Reads the stored "language_save" value and hands it to LanguageUtil.
        val language = SPUtil.getInstance(this).getString("language_save", "")
        LanguageUtil.setLanguage(this, language!!)
    }

    //if fist open xcs
    private fun openXcsProjectAfter(intent: Intent?) {
        // For a "path" extra a.xcs the value becomes localhost/a.xcs, since Android's separator is
        // "/", and is then URL-encoded. A missing or empty extra leaves saveFirstXcsPath
        // untouched.
        var xcsPath = intent?.getStringExtra("path") ?: ""
        if (!TextUtils.isEmpty(xcsPath)) {
            saveFirstXcsPath = "localhost${File.separator}$xcsPath"
            saveFirstXcsPath = UrlCoder.urlEncode(saveFirstXcsPath, "UTF-8")
            println("saveFirstXcsPath = $saveFirstXcsPath")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    //if open xcs already
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Unlike the first launch, a "path" arriving at a running activity is opened in the page
        // at once. Any web fragment is closed first, whatever its showHeader argument, and
        // exceptions are only printed.
        var xcsPath = intent?.getStringExtra("path") ?: ""
        if (!TextUtils.isEmpty(xcsPath)) {
            try {
                if (isWebFragmentVisible()) {
                    finishWebFragment()
                }
                openXcsProject(xcsPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Runs for every new intent, with or without a path.
        checkSchema(intent, "onNewIntent")
        println("onNewIntent->>>>>>>>>$xcsPath")
    }

    private fun openXcsProject(path: String) {
        val fileType = FileUtil.getFileType(path)
        // For a picture type T the path becomes the service path plus ?xcstest.T. Extension and
        // font files pass the raw path, and anything else becomes a web path.
        var filePath = when {
            FileTypeUtil.isPicType(fileType) -> FilePathHelper.localPathToServicePath(path) + "?xcstest.$fileType"
            FileTypeUtil.isExtType(fileType) || FileTypeUtil.isFontType(fileType) -> path
            else -> FilePathHelper.localPathToWebPath(path)
        }
        webView.post {
            // JSONObject.quote escapes the path into a JavaScript string literal, so quotes or
            // backslashes in it cannot break the call.
            webView.evaluateJavascript("window.MeApi.openFile.callOpenFileHandler({filePath:" +
                    "${JSONObject.quote(filePath)}});", null)
        }
    }

    // 常量定义
    companion object {
        /**
         * Request codes; onActivityResult below does not inspect them and forwards every code to
         * the registered callbacks.
         */
        const val REQUEST_PICTURE_CODE = 100
        const val REQUEST_EDIT_CODE = 102
        const val REQUEST_CAMERA_CODE = 101
        const val REQUEST_FILE_CODE = 110
        const val REQUEST_SYSTEM_FILE_CODE = 120
        const val REQUEST_COPY_FILE_CODE = 130
        const val REQUEST_CAMERA_CORRECT_CODE = 140 //矫正拍照编码
        const val REQUEST_CAMERA_EDIT_CODE = 150 //拍照编辑编码
    }

    // 保持屏幕常亮
    private fun keepScreenLight() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // set全面屏和适配颜色
    private fun fitsSystemWindows() {
        // Lets content draw behind the status bar until loadUrl applies a #111111 status bar
        // through notFitsSystemWindows.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
    }

    // 设置不占用信息栏
    private fun notFitsSystemWindows() {
        StatusBarHelper.setStatusBar(this, Color.parseColor("#111111"), false)
    }

    // native方法总线
    private val center = MiddleCenter(this)

    /**
     * center is built during construction with this activity, before onCreate runs, so it already
     * exists when the services are registered here.
     */
    private fun initNativeInterface() {
        // Services are registered before the LinkNative bridge is added, and initLive calls this
        // before the server starts, so both are in place before the first page loads.
        registerMbService(center,
            this,
            { openWebInApp(it) },
            ::notifyCurrentWebPathChange,
            ::reloadWebView,
            ::startLocalService
        )
        addNativeInterface()
    }

    private fun loadUrl(url: String) {
        var realUrl = url
        if (!TextUtils.isEmpty(saveFirstXcsPath)) {
            realUrl = "$realUrl${if (realUrl.contains("?")) "&" else "?"}fileUrl=$saveFirstXcsPath"
        }
        Log.e(this::class.java.simpleName, "webview load url is $realUrl")
        webView.loadUrl(realUrl)
        // Each load also sets the #111111 status bar, replacing the transparent one from
        // fitsSystemWindows.
        notFitsSystemWindows()
    }

    // 添加native方法
    private fun addNativeInterface() {
        // Methods marked @JavascriptInterface run on a WebView background thread, not the UI
        // thread, which is why mainWindowLoaded switches with runOnUiThread; pages see the object
        // as window.LinkNative.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun postMessage(data: String) {
                Log.d("MBXLink", "postMessage: $data")
                // The raw message text goes straight to the MiddleCenter, which picks the service;
                // replies return asynchronously through response or send.
                center.receive(this@MainActivity, data)
            }

            @JavascriptInterface
            fun getAppVersion(): String {
                return AppInfoUtil.getVersionName(this@MainActivity)
            }

            @JavascriptInterface
            fun getAPPHomePath(): String {
                // Gives the page the app root directory in web-path form, converted by
                // FilePathHelper.
                val appRootPth = FileUtil.getAppRootPth(this@MainActivity)
                return FilePathHelper.localPathToWebPath(appRootPth)
            }

            @JavascriptInterface
            fun mainWindowLoaded() {
                // hideLoadingLayout acts only while the splash is visible, so calls after the
                // first do nothing until showLoadingLayout shows it again.
                runOnUiThread {
                    hideLoadingLayout(webView)
                }
            }

            @JavascriptInterface
            fun finishInit() {
            }

            @JavascriptInterface
            fun getAppMainPath(): String {
                return ExtResHelper.getAppMainPath(this@MainActivity)
            }

            @JavascriptInterface
            fun getDeviceBrand(): String {
                return Build.BRAND
            }

        }, "LinkNative")
        //将cookie同步到WebView上
        WebViewCookieHelper.setWebView(this.webView, webView)
    }

    private fun initLive(intent: Intent?) {
        // Read before the server starts; when the extra is absent, the callback falls back to
        // index.html under the app main path.
        var url: String? = intent?.getStringExtra("url")
        initNativeInterface()
        mServerManager = ServerManager(this, LiveService::class.java) { port ->
            serverPort = port
            val localUrl = "127.0.0.1"
            val base = "http://$localUrl:$port"
            FilePathHelper.httpBaseUrl = base
            if (url == null) {
                url = "file://${ExtResHelper.getAppMainPath(this)}/index.html"
            }

            loadUrl(url!!)
        }
        // register runs before startServer, matching onDestroy's unRegister followed by
        // stopServer.
        mServerManager?.register()
        mServerManager?.startServer()
    }

    /**
     * Restarts the local server by stopping and then starting it. registerMbService hands it to
     * MBServiceXAppType, and it does nothing before initLive creates the manager.
     */
    fun startLocalService() {
        mServerManager?.stopServer()
        mServerManager?.startServer()
    }

    // set WebView
    private fun setWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowUniversalAccessFromFileURLs = true
            allowFileAccessFromFileURLs = true
            allowFileAccess = true
            allowContentAccess = true
            // Every load fetches fresh content instead of using the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Needed so that window.open and target links reach onCreateWindow below.
            setSupportMultipleWindows(true)
            // Fixed at 100 so the system font size does not scale page text.
            this.textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webView.webViewClient = object : WebViewClient() {
            // Older overload, with the same routing as the request-based one below.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                // SchemaHelper consumes scheme URLs. Otherwise app-own URLs load in the main
                // webView and anything else opens in a WebViewFragment; returning true means the
                // WebView never navigates on its own.
                url.takeIf { !SchemaHelper.handlerWebViewSchema(it, this@MainActivity) }?.let {
                    if (isAppOwnUrl(webView, it)) webView.loadUrl(it) else openWebInApp(it)
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                webView: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                if (!SchemaHelper.handlerWebViewSchema(url, this@MainActivity)) {
                    if (isAppOwnUrl(webView, url)) webView.loadUrl(url) else openWebInApp(url)
                }
                return true
            }

            override fun shouldInterceptRequest(
                webView: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val requestUrl = request.url.toString()

                val inputStream = FilePathHelper.readLocalFile(this@MainActivity, adapterFileFetchUrl(requestUrl))
                inputStream?.let {
                    return WebResourceResponse(getMimeType(requestUrl), "utf-8", it)
                }
                try {
                    // URLs containing /localhost/ are left out here even if they include the main
                    // path.
                    if (requestUrl.startsWith("http") && requestUrl.contains("${ExtResHelper.getAppMainPath(this@MainActivity)}/") && !requestUrl.contains(
                            "/localhost/"
                        )
                    ) {
                        // 可能是本地解压目录中的文件
                        val localPath = ExtResHelper.getAppMainPath(this@MainActivity)
                        val urlSplit = requestUrl.substring(requestUrl.lastIndexOf(localPath))
                        val trimUrl = if (urlSplit?.lastIndexOf("?")!! > 0) {
                            urlSplit.substring(0, urlSplit.lastIndexOf("?"))
                        } else {
                            urlSplit
                        }
                        val decodingString = UrlCoder.urlDecode(trimUrl, "UTF-8")
                        val absolutePath = decodingString.replace("//", "/")
                        // A missing file throws FileNotFoundException, which the catch prints
                        // before the default load is used.
                        val fileInputStream = FileInputStream(File(absolutePath))

                        return WebResourceResponse(getMimeType(requestUrl), Charsets.UTF_8.toString(), fileInputStream)
                    }

                    // Local scripts are streamed with an explicit application/javascript type
                    // instead of the extension lookup.
                    if (requestUrl.startsWith("file://") && requestUrl.endsWith(".js")) {
                        val absolutePath = requestUrl.removePrefix("file://")
                        val fileInputStream = FileInputStream(absolutePath)

                        return WebResourceResponse("application/javascript", "utf-8", fileInputStream)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return super.shouldInterceptRequest(webView, request)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Writes the cookies to persistent storage after each page load.
                CookieManager.getInstance().flush()
                DebugHelper.setCurrentUrl(url)
                // Only the first completed load, which consumes isFirstOpened, sends the
                // activation with first-open true, calls Statistic.reportWebCrash and starts the
                // version check.
                if (isFirstOpened) {
                    isFirstOpened = false
                    webView.evaluateJavascript("window.openApi.onDidActive(true,false)", null)
                    Statistic.reportWebCrash(
                        application,
                        view
                    )
                    checkWebViewVersion()
                }
            }

            // 按照官方文档， webview渲染进程被kill走这个方法
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                println("onRenderProcessGone==========")
                // The crash is saved before the default result is returned. That default is false,
                // and a false return makes the system end the app process.
                Statistic.saveWebCrash(application)
                return super.onRenderProcessGone(view, detail)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // 证书校验失败时取消加载
                handler?.cancel()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return true
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Popups from window.open or target links get a detached WebView whose first
                // navigation is redirected to openWebInApp.
                handleNewTargetWebsite(resultMsg)
                return true
            }
        }
    }

    // 在别的站点打开
    private fun handleNewTargetWebsite(resultMsg: Message?) {
        try {
            // The new WebView is never attached to the layout. It only receives the popup's URL
            // through the transport, and its URL override hands that URL to openWebInApp; any
            // Throwable is dropped silently.
            val newWebView = WebView(this)
            // 配置新的WebView的属性
            newWebView.settings.javaScriptEnabled = true
            newWebView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val url = request.url.toString()
                    openWebInApp(url)
                    return true
                }

                override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                    openWebInApp(url)
                    return true
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // 证书校验失败时取消加载
                    handler?.cancel()
                }
            }
            // 将新的WebView交给transport
            val transport = resultMsg?.obj as? WebView.WebViewTransport
            transport?.webView = newWebView
            // Returns the transport to WebView, which then loads the popup into newWebView.
            resultMsg?.sendToTarget()
        } catch (_: Throwable) {
        }
    }

    // 获取文件类型
    private fun getMimeType(url: String): String {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        var mimeTypes = "application/octet-stream"
        if (!TextUtils.isEmpty(extension)) {
            mimeTypes = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.lowercase(Locale.getDefault())) ?: mimeTypes
        }
        return mimeTypes
    }

    // 适配url文件流
    private fun adapterFileFetchUrl(url: String) = url.replace(
        "http:/${ExtResHelper.getAppMainPath(this)}/",
        ""
    )

    // 是否为应用自身页面（本地文件、本地服务或当前页面同源）
    private fun isAppOwnUrl(view: WebView, url: String): Boolean {
        val target = Uri.parse(url)
        if (target.scheme == "file" || url.startsWith("${FilePathHelper.httpBaseUrl}/")) return true
        val current = Uri.parse(view.url ?: return false)
        return target.scheme == current.scheme && target.authority == current.authority
    }

    // 隐藏 loading界面
    private fun hideLoadingLayout(webView: WebView) {
        // Acts only while the splash is visible, so the init-finish notifications fire once per
        // shown splash; the layout is detached from its parent, and the splash helper is disposed
        // and dropped.
        loadingLayout?.takeIf { it.visibility == View.VISIBLE }?.let { layout ->

            layout.visibility = View.GONE
            (layout.parent as? ViewGroup)?.removeView(layout)

            splashHelper?.dispose()
            splashHelper = null
            onNotifyInitFinish()
        }
    }

    // 显示 loading界面
    private fun showLoadingLayout() {
        // Posted to the UI thread. A disposed splash helper is recreated, and the layout is
        // removed and re-added so it becomes the topmost child of containerRoot before the helper
        // is initialised again.
        webView.post {
            splashHelper ?: run { splashHelper = SplashHelper() }
            containerRoot.removeView(loadingLayout)
            loadingLayout?.visibility = View.VISIBLE
            containerRoot.addView(loadingLayout)
            splashHelper?.init(loadingLayout)
            // When the layout holds a videoView, the layout is made visible again once the video
            // is prepared.
            loadingLayout?.findViewById<VideoView?>(R.id.videoView)?.let { videoView ->
                videoView.setOnPreparedListener {
                    loadingLayout?.visibility = View.VISIBLE
                }
            }
        }
    }

    // 初始化个大插件完成方法
    private fun onNotifyInitFinish() {

        // Runs from hideLoadingLayout, so StatusBarHelper and SchemaHelper are told again after
        // every reload that reshows the splash.
        StatusBarHelper.notifyInitFinish(this)

        SchemaHelper.notifyInitFinish(webView)

    }

    // 将activityResult回调分发给已注册的服务, those of the page inside the app (WebViewFragment) too
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards each result to the main center and, while a WebViewFragment is added, to that
        // fragment's center too; requestCode is not filtered.
        for (each in listOfNotNull(center, webViewFragment?.takeIf { it.isAdded }?.center)) each.onCallback(
            IActivityResult::class.java,
            "onActivityResult",
            { method, target -> method.invoke(target, requestCode, resultCode, data) },
            Int::class.java, Int::class.java, Intent::class.java
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the main center receives permission results; the fragment's center is not called
        // here.
        center.onCallback(
            IPermissionsResult::class.java,
            "onRequestPermissionsResult",
            { method, target -> method.invoke(target, requestCode, permissions, grantResults) },
            Int::class.java, Array<String>::class.java, IntArray::class.java
        )
    }

    /**
     * Tests only whether fragmentFl holds a fragment, not whether that fragment is shown.
     */
    private fun isWebFragmentVisible(): Boolean {
        return supportFragmentManager.findFragmentById(R.id.fragmentFl) != null
    }

    fun finishWebFragment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentFl)
        fragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            // commit is asynchronous, so fragmentFl still holds the fragment until the transaction
            // runs. The container is hidden and the main page notified right away.
            transaction.remove(it).commit()
        }
        findViewById<View>(R.id.fragmentFl).visibility = View.GONE
        notifyMainVisible()
    }

    override fun onBackPressed() {
        if (isWebFragmentVisible()) {
            finishWebFragment()
            return
        }
        // Marks that the app was left through back; onResume and handlePagePause read this flag.
        Statistic.isBack = true
        // The page may handle back itself. Its result arrives as JSON text, and only exactly
        // "true" stops native handling. Otherwise history is popped unless currentWebPath is "/",
        // and at the root the task moves to the background instead of finishing.
        webView.evaluateJavascript("window.openApi.onBackPressed()") {
            if (it != "true") {
                if (webView.canGoBack() && currentWebPath != "/") {
                    webView.goBack()
                } else {
                    moveTaskToBack(true)
                }
            }
        }
    }

    /**
     * Posts a fresh load of the intent's "url" extra or the bundled index.html, reloads whatever
     * page is current 550 ms later, and shows the splash again until mainWindowLoaded hides it.
     */
    fun reloadWebView() {
        webView.post {
            val intent = getIntent()
            val url = intent?.getStringExtra("url")
            if (TextUtils.isEmpty(url)) {
                loadUrl( "file://${ExtResHelper.getAppMainPath(this)}/index.html")
            }else{
                loadUrl(url!!)
            }

        }
        webView.postDelayed({
            webView.reload()
        }, 550)
        showLoadingLayout()
    }

    override fun onResume() {
        super.onResume()
        // The flag set in onBackPressed is cleared once resumePage has run.
        if (Statistic.isBack) {
            Statistic.resumePage()
            Statistic.isBack = false
        }

        // Tells the page it is active again, except on the first resume and while the first page
        // has not finished loading.
        if (!isFirstOpened && !isFirstResume) {
            webView.evaluateJavascript("window.openApi.onDidActive(false,true)", null)
        }
        isFirstResume = false
        splashHelper?.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Runs the shared debounce task, which ends in handlePagePause.
        debounceTask.run()
        splashHelper?.onPause()
    }

    private fun handlePagePause() {
        webView.post {
            // Produces a call such as window.openApi.onPause(<used time>,false); the second value
            // is true when the app was left through onBackPressed.
            webView.evaluateJavascript(
                "window.openApi.onPause(${Statistic.getUsedTime()},${Statistic.isBack})", null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mServerManager?.unRegister()
        mServerManager?.stopServer()
        unregisterReceiver(listenerKeyReceiver)
        HotspotUtil.getInstance(this).disposeAll()
        keyboardHeightDetector.stopListening()
        DebugHelper.destroyActivity()
    }

    // 当前webUrl
    private var currentWebPath = "/"

    /**
     * A null url is ignored. Otherwise, on the UI thread, it shows fragmentFl and replaces any
     * current fragment with a new WebViewFragment that gets onWebViewInit before the commit.
     * showHeader decides whether checkSchema can later close it.
     */
    fun openWebInApp(url: String?, onWebViewInit: (webView :WebView)->Unit = {},  showHeader: Boolean = true) {

        window.decorView.post {
            if (url != null) {
               Log.e("WebOpen", "open new url -> $url")
            } else {
                return@post
            }
            findViewById<View>(R.id.fragmentFl).visibility = View.VISIBLE

            DebugHelper.hideDebugExtension()

            webViewFragment = WebViewFragment.getFragment(url, showHeader)
            //设置webView 的初始化 hook (beforeLoadUrl)
            webViewFragment?.onWebViewInit(onWebViewInit)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentFl, webViewFragment!!).commit()
        }
    }

    // 变更
    fun notifyCurrentWebPathChange(path: String) {
        // Services set this through registerMbService; onBackPressed treats "/" as the root, where
        // history is not popped.
        currentWebPath = path
    }

    // 恢复主页调用
    fun notifyMainVisible() {
        // Runs after the fragment closes. isFirstOpened is read when the post runs, so closing the
        // fragment before the first page finished sends onDidActive(true,true).
        webView.post {
            val notifyRefreshUserInfo = "window.openApi.notifyRefreshUserInfo()"
            webView.evaluateJavascript(notifyRefreshUserInfo, null)
            val onDidActive = "window.openApi.onDidActive($isFirstOpened,true)"
            webView.evaluateJavascript(onDidActive, null)
        }
    }

    fun loadMaterial(data: String) {
        webView.post {
            // data is inserted as raw JavaScript, so callers must pass a valid expression such as
            // JSON text.
            webView.evaluateJavascript("window.openApi.loadMaterial($data)", null)
        }
    }

    // 窗口焦点变化时通知网页
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        webView.evaluateJavascript("window.openApi.onWindowFocusChanged($hasFocus)", null)
    }

    // 注册home键广播
    private inner class MyReceiver : BroadcastReceiver() {

        private val SYSTEM_DIALOG_REASON_KEY = "reason"
        private val SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"
        private val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"

        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action
            // Only the recent-apps reason leads to the pause task; a missing reason stops here,
            // and other reasons are ignored.
            if (action != Intent.ACTION_CLOSE_SYSTEM_DIALOGS) return
            intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY) ?: return
            if (intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY) == SYSTEM_DIALOG_REASON_RECENT_APPS) {
                debounceTask.run()
            }
        }
    }

    /**
     * Returns what the most recently created fragment exposes; finishWebFragment does not clear
     * webViewFragment.
     */
    fun getFragmentWebView(): WebView? = webViewFragment?.webView

    override fun response(response: WebResponse) {
        // The reply is wrapped as WebResult type "response" and serialised by Gson. The JSON is
        // inlined as an object literal, posted to every frame with target origin *, and passed to
        // window.openApi.linkNativeCallBack. webView.post keeps evaluateJavascript on the UI
        // thread whatever thread the reply came from.
        Gson().toJson(WebResult("response", response)).let {
            webView.post {
                Log.d("MBXLink", "response: $it")
                webView.evaluateJavascript("for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $it }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($it)", null)
            }
        }
    }

    override fun send(event: MBEvent) {
        // Same delivery as response, with WebResult type "event".
        Gson().toJson(WebResult("event", event)).let {
            webView.post {
                Log.d("MBXLink", "event: $it")
                webView.evaluateJavascript("for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $it }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($it)", null)
            }
        }
    }
}

/**
 * Builds one instance of each listed service type and registers the whole list with the center.
 * Only MBServiceXAppType and MBServiceXNativeType receive the activity callbacks; every other type
 * gets the activity or nothing.
 */
fun registerMbService(
    center: MiddleCenter,
    activity: AppCompatActivity,
    openWebInApp: (String) -> Unit,
    notifyCurrentWebPathChange: (String) -> Unit,
    reloadWebView: () -> Unit,
    startLocalService: () -> Unit
) {
    center.register(
        mutableListOf<MBServiceType>(
            MBServiceFileType(),
            MBServiceBleType(),
            MBServicePermissionType(),
            MBServiceDownloadType(),
            MBServiceCognitiveType(),
            MBServiceNativeType(),
            MBServiceLocalServiceType(),
            MBServiceUploadType(),
            DatabaseServiceType(),
            MBServiceXNetType(activity),
            MBServiceOSType(activity),
            MBServiceXPingType(activity),
            MBServiceXFontType(),
            MBServiceXWifiType(activity),
            MBServiceXWASMType(activity),
            MBServiceXPermissionType(activity),
            MBServiceXImageType(activity),
            MBServiceXFileType(activity),
            MBServiceXAppType(
                activity,
                notifyCurrentWebPathChange,
                reloadWebView,
                startLocalService
            ),
            MBServiceXNativeType(activity, openWebInApp),
            MBServiceMaterialType(activity),
            MBServiceBluetoothType(activity),
            MBServiceBluetoothCommonType(activity),
            MbServiceLinkOrderDataBaseType(activity),
            MbServiceC10sType(activity)
        )
    )
}
