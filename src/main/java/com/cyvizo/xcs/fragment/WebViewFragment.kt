/*
 * Hosts one web page in a WebView inside a fragment and links that page to native services.
 * getFragment stores the URL and header flag as arguments. onViewCreated then picks a header,
 * prepares a camera file URI, loads the page and installs clients for link routing, progress,
 * fullscreen video, file choosing and camera permission. Pages call native code through the
 * LinkNative and loadMaterial JavaScript objects, and LinkNative.postMessage feeds a MiddleCenter
 * that holds this fragment as its MBResponseDelegate. The response and send overrides serialise
 * results back into the page. Every file-picker launcher reports through onActivityCallBack, which
 * answers the one pending chooser callback.
 */
package com.cyvizo.xcs.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.mbmiddleware.WebResult
import com.cyvizo.xcs.ILoginResult
import com.cyvizo.xcs.MBServiceMaterialType
import com.cyvizo.xcs.MBServiceXAppType
import com.cyvizo.xcs.MBServiceXNativeType
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.FragmentWebviewBinding
import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.SuccessResult
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.NetworkUtils
import com.cyvizo.xcs.util.WebViewCookieHelper
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xcs.util.copyToPasteboard
import com.cyvizo.xcs.util.exitFullScreen
import com.cyvizo.xcs.util.isFullScreen
import com.cyvizo.xcs.util.schema.SchemaHelper
import com.cyvizo.xcs.util.setFullScreen
import com.cyvizo.xcs.util.showWebviewMore
import com.cyvizo.xlink.core.util.PermissionUtil
import java.io.File

class WebViewFragment : Fragment(), MBResponseDelegate {

    private var _binding: FragmentWebviewBinding? = null

    /**
     * Throws IllegalStateException while _binding is null, that is, before onCreateView has run.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Follows the same rule as binding, so callers may only read it once the view exists.
     */
    val webView: WebView get() = binding.webView

    /**
     * Set in onViewCreated to a FileProvider URI for picture/camera.jpg. The camera launcher
     * writes the photo there and then hands this URI to the page.
     */
    private lateinit var cameraPicUri: Uri

    /**
     * Starts as a no-op. It is invoked only once, in onViewCreated, so onWebViewInit must be
     * called before the view is created for the callback to run.
     */
    private var onWebViewInitCallback: ((WebView) -> Unit)? = {}

    fun onWebViewInit(callback: (WebView) -> Unit) {
        onWebViewInitCallback = callback
    }
    /**
     * Non-null while a page's fullscreen video view is attached to videoRoot. onShowCustomView and
     * onHideCustomView use it as the "video showing" flag.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Holds the single file-chooser callback the page is waiting on. A new chooser first answers
     * any older one with null, and onActivityCallBack clears it after each answer.
     */
    private var mValueCallbackUris: ValueCallback<Array<Uri>>? = null
    /**
     * Records whether the window was already fullscreen when a video went fullscreen.
     * onHideCustomView uses it to decide whether to leave fullscreen.
     */
    private var isFullScreenBefore = false
    /**
     * Holds the latest WebView permission request, so that the asynchronous system permission
     * result can grant or deny it later.
     */
    private var permissionRequest: PermissionRequest? = null
    /**
     * The TakePicture result is true only when the camera saved an image into cameraPicUri.
     * Otherwise the chooser is answered with null.
     */
    val requestPictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) {
            if (it) {
                onActivityCallBack(cameraPicUri)
            } else {
                onActivityCallBack(null)
            }
        }

    private val requestFileLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            onActivityCallBack(it)
        }

    private val selectPictureLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            onActivityCallBack(it)
        }

    /**
     * Handles the result of startAlbum's PICK intent. Only RESULT_OK with a data URI yields a
     * file, and every other outcome answers the chooser with null.
     */
    private val albumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {  // 处理从相册返回的结果
            val it = result?.data?.data
            onActivityCallBack(it)
        } else {
            onActivityCallBack(null)
        }
    }
    /**
     * Requested when a page asks for video capture while the app lacks the camera permission.
     */
    private var PERMISSIONS_REQUIRED: Array<String> = arrayOf(
        Manifest.permission.CAMERA,)

    private val permissionResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            var permissionGranted = permissions.isNotEmpty()
            permissions.entries.forEach {
                if (it.key in PERMISSIONS_REQUIRED && it.value == false) {
                    permissionGranted = false
                }
            }
            if (!permissionGranted) {
                // Denying answers the page, the toast explains why, and the app settings page
                // opens so the user can enable the camera there.
                permissionRequest?.deny()
                Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()
                PermissionUtil.openAppDetailPage(requireActivity())
            } else {
                // Only video capture is granted, even if the page asked for more resources.
                permissionRequest?.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            }
        }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The reload and network-retry labels come from LanguageUtil rather than layout resources.
        _binding = FragmentWebviewBinding.inflate(inflater, container, false)
        binding.tvReload.setText(LanguageUtil.getLanguageString("app_v2_2.reload"))
        binding.tvNetworkErrorRetry.setText(LanguageUtil.getLanguageString("app_v2_2.please_check_network_1"))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only an explicit false hides the header. A missing argument gives null and falls through
        // to showing one.
        val showHeader = arguments?.getBoolean("showHeader")
        if (showHeader == false) {
            binding.header.visibility = View.GONE
        } else {
            // 是否显示静态网页的header，针对 linkType=help的url和在线网页显示的双header不同
            val url = arguments?.getString("url")
            // URLs containing linkType=help get header2, and every other URL, including a missing
            // or empty one, gets header1.
            if (!TextUtils.isEmpty(url)) {
                if (url?.contains("linkType=help") == true) {
                   binding.header2.visibility = View.VISIBLE
                } else {
                    binding.header1.visibility = View.VISIBLE
                }
            } else {
                binding.header1.visibility = View.VISIBLE
            }
        }
        // Makes sure the picture directory exists before the FileProvider URI is built for a file
        // inside it.
        var file = File(requireActivity().getExternalFilesDir(null), "picture")
        if (!file.exists()) {
            file.mkdirs()
        }
        file = File(requireActivity().getExternalFilesDir(null), "picture/camera.jpg")
        // An old camera.jpg is replaced by an empty file so the page never receives an earlier
        // photo. If no file exists, none is created here.
        if (file.exists()) {
            file.delete()
            file.createNewFile()
        }
        // The authority packageName + ".fileProvider" must match the FileProvider declared for the
        // app, or getUriForFile throws.
        cameraPicUri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().packageName + ".fileProvider",
            file
        )
        // 设置允许第三方cookie
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        // If the url argument is missing, loadUrl calls finishPage and loads nothing.
        loadUrl()
        // 允许接受三方 Cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true);
        // The cast requires the host activity to be MainActivity and throws ClassCastException
        // otherwise.
        WebViewCookieHelper.setWebView(binding.webView, ((requireActivity()) as MainActivity).webView)
        // Runs before the settings and clients below are applied, so any client the callback sets
        // on the WebView is replaced afterwards.
        onWebViewInitCallback?.invoke(binding.webView)
        binding.ivLeft.setOnClickListener {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            }
        }
        // 关闭
        binding.header2BackBtn.setOnClickListener {
            // The 50 ms delay gives goBack time to update the history before the icons are
            // recomputed. With no history this button closes the page, which matches the close
            // icon setCloseButtonStatus shows in that state.
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
                binding.webView.postDelayed({
                    setCloseButtonStatus(binding.webView)
                }, 50)
            } else {
                finishPage()
            }
        }
        binding.ivRight.setOnClickListener {
            if (binding.webView.canGoForward()) {
                binding.webView.goForward()
            }
        }
        binding.moreIv.setOnClickListener {
            try {
                // The three lambdas are the menu actions: reload, copy the current URL, and open
                // it in the external browser. A missing URL makes the last two do nothing.
                requireActivity().showWebviewMore(
                    { binding.webView.reload() },
                    { binding.webView.url?.let { copyToPasteboard(requireActivity(), it) } },
                    { binding.webView.url?.let { IntentUtil.openBrowser(requireActivity(), it) } }
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        binding.closeIv.setOnClickListener {
            finishPage()
        }
        binding.webView.settings.apply {
            @SuppressLint("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            // File and content URLs may load, but pages loaded from file URLs are still denied
            // access to other files and origins by the two flags above.
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            textZoom = 100
            mediaPlaybackRequiresUserGesture = false
        }
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        binding.webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                IntentUtil.openBrowser(requireActivity(), url)
            }
        })
        // An empty listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the WebView underneath.
        binding.reloadContainer.setOnClickListener { }
        // 显示重新加载的。点击重新加载
        binding.tvReload.setOnClickListener {
            loadUrl()
            binding.reloadContainer.visibility = View.GONE
            binding.header2TitleTv.visibility = View.VISIBLE
        }
        binding.webView.webViewClient = object : WebViewClient() {
            // Older API levels call this String overload, which shares its logic with the request
            // overload below. SchemaHelper gets the first chance; otherwise same-site URLs load
            // here and others go to the browser. Returning true means the WebView never navigates
            // by itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!SchemaHelper.handlerWebViewSchema(url, activity)) {
                    if (isSameSite(view, url)) view.loadUrl(url) else IntentUtil.openBrowser(requireActivity(), url)
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                if (!SchemaHelper.handlerWebViewSchema(url, activity)) {
                    if (isSameSite(view, url)) view.loadUrl(url) else IntentUtil.openBrowser(requireActivity(), url)
                }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // This callback runs off the UI thread, so the icon refresh is posted to the view.
                // Returning the default response means no request is ever replaced.
                view.post {
                    setCloseButtonStatus(view)
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each new page restarts the progress bar from zero.
                binding.progressBar.progress = 0
                binding.progressBar.visibility = View.VISIBLE
                setCloseButtonStatus(view)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                binding.progressBar.visibility = View.INVISIBLE
                // Writes cookies to storage after each page, then re-installs the URL-change hooks
                // because a new document has lost them.
                CookieManager.getInstance().flush()
                view.listenerUrlChange()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                try {
                    // Errors are only shown when the device has no network: the reload overlay
                    // appears and loading stops. Other errors leave the page as it is.
                    if (!isDetached) {
                        if (!NetworkUtils.isNetworkConnected(context)) {
                            // 没网络的情况提示用户网络出错，点击重新加载
                            binding.reloadContainer.visibility = View.VISIBLE
                            view?.stopLoading()
                            binding.header2TitleTv.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            private fun WebView.listenerUrlChange() {
                // Single-page navigation does not fire onPageStarted, so these scripts call
                // LinkNative.hashChange on hash changes. They also wrap history.pushState and
                // replaceState so each dispatches a same-named event that makes the same call.
                loadUrl("javascript:window.onhashchange = function() { window.LinkNative.hashChange(); };")
                loadUrl(  """
                    javascript:const _historyWrap = function(type) {
                      const orig = history[type];
                      const e = new Event(type);
                      return function() {
                        const rv = orig.apply(this, arguments);
                        e.arguments = arguments;
                        window.dispatchEvent(e);
                        return rv;
                      };
                    };
                    history.pushState = _historyWrap('pushState');
                    history.replaceState = _historyWrap('replaceState');
                    window.addEventListener('pushState', function(e) {
                      window.LinkNative.hashChange();
                    });
                    window.addEventListener('replaceState', function(e) {
                      window.LinkNative.hashChange();
                    });
                """.trimIndent())
            }
        }
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Feeds the page load percentage, 0 to 100, into the bar.
                binding.progressBar.progress = newProgress
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                try {
                    // A second video while one is already showing is refused at once by calling
                    // its hidden callback.
                    if (mCustomView != null) {
                        callback?.onCustomViewHidden()
                        return
                    }
                    if (activity is AppCompatActivity) {
                        // A null window makes the comparison false, so it counts as already
                        // fullscreen and fullscreen is not forced.
                        if (!(activity?.window?.isFullScreen() == false)) {
                            //说明横屏前就是全屏了，那么退出视频后状态不变
                            isFullScreenBefore = true
                        } else {
                            //说明横屏前不是全屏状态，那么退出视频后需要切回竖屏状态
                            isFullScreenBefore = false
                            activity?.window?.setFullScreen()
                        }
                    }

                    mCustomView = view
                    binding.videoRoot?.apply {
                        visibility = View.VISIBLE
                        addView(mCustomView)
                    }
                    mCustomViewCallback = callback
                    // The video plays in landscape until onHideCustomView switches back to
                    // portrait.
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onHideCustomView() {
                try {
                    // Nothing to undo when no custom view is attached, for example when hide
                    // arrives twice.
                    if (mCustomView == null) {
                        return
                    }
                    //要进行横竖屏切换
                    if (activity is AppCompatActivity) {
                        if (!isFullScreenBefore) {
                            //说明访问网页视频时将横屏前是竖屏，所以退出时需要设置竖屏
                            activity?.window?.exitFullScreen()
                        }
                    }
                    mCustomView?.visibility = View.GONE
                    binding.videoRoot?.removeView(mCustomView)
                    binding.videoRoot?.visibility = View.GONE
                    // Tells the WebView the custom view is gone. Clearing mCustomView afterwards
                    // lets the next video be shown.
                    mCustomViewCallback?.onCustomViewHidden()

                    mCustomView = null
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                super.onHideCustomView()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Only one chooser may be pending, so an older callback is answered with null
                // before the new one replaces it.
                if (mValueCallbackUris != null) {
                    mValueCallbackUris?.onReceiveValue(null)
                    mValueCallbackUris = null
                }
                mValueCallbackUris = filePathCallback
                fileChooserParams?.run {
                    val mimeTypes = this.acceptTypes?.map {
                        val type = if (it.contains(".")) {
                            it.split(".").last()
                        } else {
                            it
                        }
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(type)
                    }
                    // The types only decide whether the dialog appears at all, because the dialog
                    // offers the same three sources whatever they are. Returning true tells the
                    // WebView this code owns the callback.
                    showChooseDialog(mimeTypes?.map { it ?: "" }?.toTypedArray())

                }
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Page console output is logged at error level as "line -> message".
                Log.e(
                    "WebviewConsole",
                    "${consoleMessage?.lineNumber()} -> ${consoleMessage?.message()}"
                )
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                this@WebViewFragment.permissionRequest = request
                request.resources.let { resources ->
                    when {
                        // Only video capture is handled. A request for any other resource is
                        // denied whole.
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources -> {
                            if (ContextCompat.checkSelfPermission(
                                    requireContext(),
                                    "android.permission.CAMERA"
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // Without the camera permission, the system prompt runs first, and
                                // permissionResultLauncher later grants or denies the stored
                                // request.
                                permissionResultLauncher.launch(PERMISSIONS_REQUIRED)
                            } else {
                                // With the permission already held, the user still confirms per
                                // request. The dialog shows the requesting origin, and cancel or
                                // dismissal denies.
                                AlertDialog.Builder(requireActivity())
                                    .setMessage(request.origin.toString())
                                    .setPositiveButton(android.R.string.ok) { _, _ ->
                                        request.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                                    }
                                    .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                                    .setOnCancelListener { request.deny() }
                                    .show()
                            }
                        }
                        else -> request.deny()
                    }
                }
            }

            /**
             * 获取标题
             */
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                // Empty titles and titles containing linkType=help leave the header2 title
                // unchanged.
                if (!TextUtils.isEmpty(title)) {
                    if (title?.contains("linkType=help") == true) {
                        //do nothing
                    } else {
                        binding.header2TitleTv.text = title
                    }
                }
            }
        }
        initNativeInterface()
    }

    /**
     * Back and forward icons turn white when that direction is possible and gray when not. When
     * there is no back history, header2's back button shows a close icon, because its click then
     * calls finishPage.
     */
    private fun setCloseButtonStatus(view: WebView) {
        if (view.canGoBack()) {
            binding.ivLeft.setImageResource(R.mipmap.broswer_left_white)
            binding.header2BackBtn.setImageResource(R.mipmap.broswer_left_white)
        } else {
            binding.ivLeft.setImageResource(R.mipmap.broswer_left_gray)
            binding.header2BackBtn.setImageResource(R.mipmap.icon_close_white)
        }
        if (view.canGoForward()) {
            binding.ivRight.setImageResource(R.mipmap.broswer_right_white)
        } else {
            binding.ivRight.setImageResource(R.mipmap.broswer_right_gray)
        }
    }

    /** Another site's page goes to the browser, away from this page's bridge. */
    private fun isSameSite(view: WebView, url: String): Boolean {
        // A WebView with no current URL treats every link as another site, so the link opens in
        // the browser.
        val current = Uri.parse(view.url ?: return false)
        val target = Uri.parse(url)
        return target.scheme == current.scheme && target.authority == current.authority
    }

    private fun loadUrl() {
        // A missing url argument closes the fragment. An empty one loads nothing and leaves the
        // page blank.
        val url = arguments?.getString("url") ?: run {
            finishPage()
            return
        }
        if (!TextUtils.isEmpty(url)) {
            binding.webView.loadUrl(url)
        }
    }
    private fun initNativeInterface() {
        // Services are registered before the JavaScript objects are exposed, so calls from the
        // page find the center already populated.
        registerNativeService()
        addNativeInterface()
    }

    /**
     * Created when the fragment is constructed, with this fragment as the delegate that receives
     * its responses and events.
     */
    val center = MiddleCenter(this)
    /**
     * 注册原生服务
     */
    private fun registerNativeService() {
        (activity as? MainActivity)?.let {
            center.register(
                arrayListOf<MBServiceType>(
                    MBServiceXAppType(
                        it,
                        {},
                        {
                            binding.webView?.postDelayed({
                                binding?.webView?.reload()
                            }, 550)
                        },
                        {}
                    ),
                    MBServiceXNativeType(it) {
                        (activity as MainActivity).openWebInApp(it)
                    },
                    MBServiceMaterialType(it)
                )
            )
        }
    }

    /**
     * Exposed to pages as window.LinkNative. Its methods run on a WebView background thread, not
     * the UI thread.
     */
    inner class JSBridge {

        @JavascriptInterface
        fun postMessage(data: String) {
            // Messages arriving while the fragment has no activity are dropped.
            activity?.run {
                center.receive(this, data)
            }
        }

        @JavascriptInterface
        fun hashChange() {
            // Posted to the fragment's view so the icon update runs on the UI thread. It is
            // skipped when the view is gone.
            view?.post {
                setCloseButtonStatus(binding.webView)
            }
        }

        @JavascriptInterface
        fun getDeviceBrand(): String {
            return Build.BRAND
        }
    }

    /**
     * 添加原生交互注入
     */
    private fun addNativeInterface() {
        // Two objects are exposed: LinkNative for the message bridge, and loadMaterial, whose only
        // method passes data to MainActivity.
        binding.webView.addJavascriptInterface(
            JSBridge(),
            "LinkNative"
        )
        binding.webView.addJavascriptInterface(object :Any(){
            @JavascriptInterface
            fun postMessage(data:String){
                // Any data except the literal text "undefined" goes to MainActivity.loadMaterial.
                // The page closes in either case.
                if(data != "undefined"){
                    (activity as MainActivity).loadMaterial(data)
                }
                finishPage()
            }
        }, "loadMaterial")
    }

    fun executeLoginEvent(loginSuccess: SuccessResult? = null, loginError: ErrorResult? = null) {
        // Each non-null result gives the center the ILoginResult interface, the method name, an
        // invoker that calls that method with the result, and the result class. Passing both
        // results fires both, and passing neither does nothing.
        loginSuccess?.let {
            center.onCallback(
                ILoginResult::class.java,
                "loginSuccess",
                { method, service -> method.invoke(service, loginSuccess) },
                loginSuccess.javaClass
            )
        }
        loginError?.let {
            center.onCallback(
                ILoginResult::class.java,
                "loginError",
                { method, service -> method.invoke(service, loginError) },
                loginError.javaClass
            )
        }
    }


    companion object {

        /**
         * The arguments written here are the ones read back by onViewCreated and loadUrl.
         */
        fun getFragment(url: String, showHeader: Boolean = true): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = Bundle().apply {
                putString("url", url)
                putBoolean("showHeader", showHeader)
            }
            return fragment
        }
    }

    /**
     * 选择弹框
     */
    private fun showChooseDialog(acceptType: Array<String>?) {
        // A null or empty type array shows no dialog and leaves the chooser callback pending.
        if (acceptType == null || acceptType.isEmpty())
            return
        val items = arrayOf(LanguageUtil.getLanguageString("app_v2_2.camera_1"), LanguageUtil.getLanguageString("app_v2_2.photos_1"), LanguageUtil.getLanguageString("app_v2_2.my_system_files"))
        val dialog = AlertDialog.Builder(requireActivity())
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Camera choice first asks for the camera permission. A refusal answers
                        // the chooser with null, and a grant captures into cameraPicUri.
                        XcsPermissionUtil.grantCameraPermission(requireActivity()) { granted ->
                            if (granted) {
                                requestPictureLauncher.launch(cameraPicUri)
                            } else {
                                onActivityCallBack(null)
                            }
                        }
                    }
                    1 -> {
                        startAlbum()
                    }

                    2 -> {
                        requestFileLauncher.launch(arrayOf("*/*"))
                    }
                }
            }
            .create()
        // Dismissing the dialog answers the chooser with null, so the page's file input does not
        // stay waiting. Picking an item does not trigger this listener.
        dialog.setOnCancelListener {
            onActivityCallBack(null)
        }
        dialog.show()
    }


    /**
     * 打开相册
     */
    private fun startAlbum() {
        val intent = Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        }
        albumLauncher.launch(intent)
    }

    fun finishPage() {
        // Posted to the view's queue and skipped when the view is already gone. MainActivity is
        // told one second after the fragment is removed and its fragmentFl container is hidden.
        view?.post {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
            activity?.findViewById<View>(R.id.fragmentFl)?.visibility = View.GONE
            val mainActivity = (activity as MainActivity)
            mainActivity.window.decorView.postDelayed({
                mainActivity.notifyMainVisible()
            }, 1000)
        }
    }


    private fun onActivityCallBack(uri: Uri?) {
        // A null URI answers the page with null. A real URI is sent as a one-element array. The
        // callback is cleared in both cases, and a call with no pending callback does nothing.
        if (uri == null) {
            mValueCallbackUris?.onReceiveValue(null)
            mValueCallbackUris = null
            return
        }
        if (mValueCallbackUris != null) {
            mValueCallbackUris?.onReceiveValue(arrayOf(uri))
        }
        mValueCallbackUris = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is torn down with the view, so it must not be used after onDestroyView.
        destroyWebView()
    }

    private fun destroyWebView() {
        val webView = binding.webView
        // Loading about:blank first unloads the page before the WebView is detached from its
        // parent and destroyed.
        webView.loadUrl("about:blank")
        //Remove WebView from parent container
        val parent = webView.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(webView)
        }
        webView.stopLoading()
        webView.settings.javaScriptEnabled = false
        webView.clearHistory()
        // Passing true also removes the disk cache files, not only the in-memory cache.
        webView.clearCache(true)
        webView.removeAllViewsInLayout()
        webView.removeAllViews()
        webView.webChromeClient = null
        webView.destroy()
    }
    override fun response(response: WebResponse) {
        // Posted to the WebView so evaluateJavascript runs on the UI thread. The Gson JSON of
        // WebResult("response", ...) is placed directly into the script as a JavaScript object
        // literal.
        binding.webView.post {
            val mJsonString = Gson().toJson(WebResult("response", response))
            Log.d("MBXLink", "response: $mJsonString")
            // Each frame receives the result by postMessage with target '/', which limits delivery
            // to frames of the same origin. The top page receives it through
            // window.openApi.linkNativeCallBack.
            binding.webView.evaluateJavascript("""
                for (let i = 0; i < window.frames.length; i++) {
                    const iframeWindow = window.frames[i];
                    iframeWindow.postMessage({ 'from': 'app', 'resultData': $mJsonString }, '/');
                }
                window.openApi.linkNativeCallBack($mJsonString)
            """.trimIndent(), null)
        }
    }

    override fun send(event: MBEvent) {
        // Works like response, but wraps the event as WebResult("event", ...) before delivering it
        // to the frames and to linkNativeCallBack.
        binding.webView.post {
            val mJsonString = Gson().toJson(WebResult("event", event))
            Log.d("MBXLink", "event: $mJsonString")
            binding.webView.evaluateJavascript("""
                for (let i = 0; i < window.frames.length; i++) {
                    const iframeWindow = window.frames[i];
                    iframeWindow.postMessage({ 'from': 'app', 'resultData': $mJsonString }, '/');
                }
                window.openApi.linkNativeCallBack($mJsonString)
            """.trimIndent(), null)
        }
    }
    override fun onDestroy() {
        (requireActivity() as MainActivity).webView.loadUrl(
            "javascript:window.openApi.didCloseWebviewInApp();"
        )
        super.onDestroy()
    }
}
