/*
 * Shows a camera preview, decodes QR codes from its frames on one background thread, and returns
 * an outcome to the previous navigation destination under the saved-state key "qr_result". On
 * resume, setUpCamera picks a lens and bindCameraUseCases binds Preview and ImageAnalysis to this
 * fragment, with BarCodeAnalyzer as the analyzer. The analyzer reports each frame through OnBack;
 * the volatile hasResult flag lets only the first successful text through, which is handed to the
 * main thread. handleResult then decodes it and either shows an error dialog or opens
 * PicTransmitFragment, whose outcome becomes popBackResult before popBack. hasResult is cleared
 * again only by the error dialog's close button, a missing activity or the helper's
 * onHasResultFalse callback, and scanning stays blocked until then.
 */
package com.cyvizo.xcs.camera

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.cyvizo.xcs.camera.config.AspectRatioCameraConfig
import com.cyvizo.xcs.camera.config.QRImageUtils
import com.cyvizo.xcs.camera.config.QrCameraConfig
import com.cyvizo.xcs.camera.config.ResolutionCameraConfig
import com.cyvizo.xcs.databinding.FragmentQrCodeScanBinding
import com.cyvizo.xcs.dialog.CodeErrorDialog
import com.cyvizo.xcs.dialog.ScanTipDialog
import com.cyvizo.xcs.util.DecodeFormatManager
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.ScanQRHttpRequestUtil
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.util.Hashtable
import java.util.Queue
import java.util.Vector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

class QrCodeScanFragment : Fragment() {

    /**
     * Created on the first tap of the hint icon and reused after that; showCodeErrorDialog
     * dismisses it.
     */
    private var scanTipDialog: ScanTipDialog? = null

    /**
     * Built once, on the first decode failure. Its button finishes the activity with
     * RESULT_CANCELED, and its close action clears hasResult so that frames are accepted again.
     */
    private var codeErrorDialog: CodeErrorDialog? = null

    /**
     * A single-thread executor created in onViewCreated and shut down in onDestroyView, so the
     * analyzer handles frames one at a time and never runs two frames at once.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Assigned in setUpCamera. The camera checks read it, and onPause and onDestroyView unbind it.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Starts as back, but setUpCamera overwrites it before every bind.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Holds the analysis use case bound last, so rotation changes and clearAnalyzer reach the
     * current instance.
     */
    private var imageAnalyzer: ImageAnalysis? = null
    private val args: QrCodeScanFragmentArgs by navArgs()

    /** Internal reference of the [DisplayManager] */
    private val displayManager by lazy {
        // Lazy, so requireContext runs on first use in onViewCreated, when the fragment is already
        // attached.
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    private lateinit var broadcastManager: LocalBroadcastManager
    /**
     * Stays -1 until the viewfinder's posted block stores its display id. Until then the listener
     * ignores every display change.
     */
    private var displayId: Int = -1

    /** Updates the target rotation of the use cases when the display rotates */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Returns Unit when there is no view. Otherwise it updates target rotation only for the
        // display the viewfinder sits on, which changes the rotationDegrees that later analysis
        // frames report.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == this@QrCodeScanFragment.displayId) {
                Log.d(TAG, "Rotation changed: ${view.display.rotation}")
                imageCapture?.targetRotation = view.display.rotation
                imageAnalyzer?.targetRotation = view.display.rotation
            }
        } ?: Unit
    }

    /**
     * Non-null only between onCreateView and onDestroyView. mBinding throws if it is read outside
     * that window.
     */
    private var _qrCodeScanFragmentBinding: FragmentQrCodeScanBinding? = null
    private var callback: OnBackPressedCallback? = null
    private var lastToastTime = 0L
    private val mBinding: FragmentQrCodeScanBinding get() = _qrCodeScanFragmentBinding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _qrCodeScanFragmentBinding = FragmentQrCodeScanBinding.inflate(inflater, container, false)
        mBinding.toolbarTitle.text = LanguageUtil.getLanguageString("app_v2_2.scan_to_send")
        mBinding.tvQrScanTips.text = LanguageUtil.getLanguageString("app_v2_2.background_pc_xcs")

        return mBinding.root
    }

    /**
     * Permission is requested and camera setup is launched on every resume, because onPause
     * unbinds everything. A non-empty popBackResult means a transfer finished earlier, so the
     * screen pops back with it and clears it.
     */
    override fun onResume() {
        super.onResume()
        initPermission()
        lifecycleScope.launch {
            setUpCamera()
        }
        if (!TextUtils.isEmpty(popBackResult)) {//有传图结果时直接返回
            popBack()
            popBackResult = ""

        }
    }

    /**
     * Suspends until the provider is ready, then prefers the back camera over the front one. If
     * neither exists, the exception is thrown inside the lifecycleScope coroutine and
     * bindCameraUseCases is never reached.
     */
    private suspend fun setUpCamera() {
        cameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()

        lensFacing = when {
            hasBackCamera() -> CameraSelector.LENS_FACING_BACK
            hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
            else -> throw IllegalStateException("Back and front camera are unavailable")
        }
        bindCameraUseCases()
    }

    /**
     * Asks for CAMERA and WRITE_EXTERNAL_STORAGE together with request code 1. onResume continues
     * into camera setup without waiting for the answer.
     */
    private fun initPermission() {
        // Permissions are requested whenever camera access is not granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    /**
     * Creates the executor that bindCameraUseCases needs and registers the display listener that
     * onDestroyView unregisters.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(mBinding.toolbar)
        initView()
        lastToastTime = System.currentTimeMillis()
        cameraExecutor = Executors.newSingleThreadExecutor()
        broadcastManager = LocalBroadcastManager.getInstance(view.context)
        displayManager.registerDisplayListener(displayListener, null)
        // Posted because the viewfinder has no display until it is attached and laid out.
        mBinding.viewFinder.post {
            displayId = mBinding.viewFinder.display.displayId
        }
        mBinding.lottieAnimationView.setAnimation("qrcode_lottie.json")
        mBinding.lottieAnimationView.playAnimation()

        // The navigation argument decides whether a one-time info toast appears on entry.
        if (args.showInfo) {
            requireActivity().showTopToast(
                LanguageUtil.getLanguageString("app_v2_2.connected_internet_xcs"),
                ToastType.TYPE_INFO,
            )
        }
    }

    private fun initView() {
        mBinding.ivScanHint.setOnClickListener {
            if (scanTipDialog == null) {
                scanTipDialog = ScanTipDialog()
            }
            // The visibility check stops repeated taps from showing the same dialog instance
            // twice.
            if (!scanTipDialog!!.isVisible) {
                scanTipDialog?.show(childFragmentManager, "cancleTransMission")
            }

        }

        // Writing null under "qr_result" tells the previous screen that the scan was abandoned,
        // not that it failed.
        mBinding.ivBack.setOnClickListener {
            if (null != activity) Navigation.findNavController(it).apply {
                previousBackStackEntry?.savedStateHandle?.set(
                    "qr_result",
                    null)
                popBackStack()
            }
        }

        if (null != activity) {
            // The callback disables itself on the first press, so quick repeated presses pop only
            // once. It is registered with viewLifecycleOwner, so it goes away with the view.
            callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isEnabled) {
                        callback?.isEnabled = false
                        if (null != activity) Navigation.findNavController(requireView()).apply {
                            previousBackStackEntry?.savedStateHandle?.set(
                                "qr_result",
                                null)
                            popBackStack()
                        }
                    }
                }
            }
            if (null != callback) {
                requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
            }
        }
    }

    /**
     * The binding is cleared first, then the camera is unbound and the analyzer detached. shutdown
     * lets a frame already being analyzed finish, and rejects new frames.
     */
    override fun onDestroyView() {
        Log.d(TAG,"-------onDestroyView----")
        mBinding.lottieAnimationView.cancelAnimation()
        _qrCodeScanFragmentBinding = null
        // Release the camera and shut down our background executor
        cameraProvider?.unbindAll()
        imageAnalyzer?.clearAnalyzer()
        cameraExecutor.shutdown()

        // Unregister the display listener
        displayManager.unregisterDisplayListener(displayListener)
        super.onDestroyView()
    }


    /**
     * The ratio comes from half the real display size and is only logged. For example, 1080x2400
     * gives 540x1200, a ratio of 2.22, which is nearer 16:9 (1.78) than 4:3 (1.33). The actual
     * sizes come from the config chosen by createDefaultCameraConfig. The listener runs on the
     * main executor.
     */
    private fun bindCameraUseCases() {
        val metrics = DisplayMetrics().also { mBinding.viewFinder.display.getRealMetrics(it) }
        val screenAspectRatio = aspectRatio(metrics.widthPixels / 2, metrics.heightPixels / 2)
        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio")
        val lensFacing = this.lensFacing
        val mCameraConfig = createDefaultCameraConfig(
            requireContext(),
            lensFacing)

        val cameraSelector = mCameraConfig.options(CameraSelector.Builder())
        // CameraProvider
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // Preview
        val preview = mCameraConfig.options(Preview.Builder())

        cameraProviderFuture.addListener({
            // CameraProvider
            val cameraProvider = cameraProviderFuture.get()
            // Bind use cases to lifecycle
            val analysis = mCameraConfig.options(ImageAnalysis.Builder().setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST))
            analysis.setAnalyzer(cameraExecutor, BarCodeAnalyzer(object :
                OnBack {
                // Runs on the camera executor. Failure markers and any result after the first are
                // ignored. hasResult is set before the hop to the UI thread so that frames
                // processed meanwhile are dropped. If runOnUiThread cannot be reached, the flag is
                // reset.
                override fun back(code: String) {
                    if (null != activity) {
                        if (hasResult) return
                        if (QR_SCAN_FAIL == code) {
                            return
                        }else {
                            hasResult = true
                            Log.d(TAG, "----获得结果 $code")
                            // handleResult is handed from the camera executor thread to the main
                            // thread.
                            activity?.runOnUiThread { handleResult(code) } ?: run { hasResult = false }
                        }

                    }
                }
            }))
            imageAnalyzer = analysis
            // The provider is a process-wide instance that may still hold use cases from an
            // earlier resume, so they are unbound before rebinding.
            cameraProvider.unbindAll() // Unbind use cases before rebinding
            try {
                // The use cases are tied to the fragment's lifecycle. A binding failure, such as
                // no camera matching the selector, is only logged, and the preview stays blank.
                camera = cameraProvider.bindToLifecycle(this, // CameraSelector
                    cameraSelector, // Preview
                    preview, // ImageAnalysis
                    imageAnalyzer)
                // Attach the viewfinder's surface provider to preview use case
                preview.setSurfaceProvider(mBinding.viewFinder.surfaceProvider)
            } catch (exc: Exception) {
                Log.e(TAG, "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * 根据屏幕尺寸创建相机配置
     */
    private fun createDefaultCameraConfig(context: Context, lensFacing: Int): QrCameraConfig {
        val displayMetrics = context.resources.displayMetrics
        val screenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        return if (screenSize > 720) {// 如果屏幕尺寸大于 720，则进一步将其细分为 720P 或 1080P
            var imageQuality = 720

            if (screenSize > 1080) {
                imageQuality = 1080
            }
            object : ResolutionCameraConfig(context, imageQuality) {
                override fun options(builder: CameraSelector.Builder): CameraSelector {
                    if (lensFacing >= 0) {
                        builder.requireLensFacing(lensFacing)
                    }
                    return super.options(builder)
                }
            }
        } else {
            object : AspectRatioCameraConfig(context) {
                override fun options(builder: CameraSelector.Builder): CameraSelector {
                    if (lensFacing >= 0) {
                        builder.requireLensFacing(lensFacing)
                    }
                    return super.options(builder)
                }
            }
        }
    }


    private fun returnBeforeFragment(result: String) {
        if (null != activity) {
            activity?.runOnUiThread{
                if (this@QrCodeScanFragment.view == null) {
                    return@runOnUiThread
                }
                Log.d(TAG, "returnBeforeFragment返回到上一界面")
                Navigation.findNavController(this@QrCodeScanFragment.requireView()).apply {
                    previousBackStackEntry?.savedStateHandle?.set(
                        "qr_result",
                        result)
                    popBackStack()
                }
            }
        }

    }



    /**
     * A tie in distance goes to 4:3, because the comparison uses <=.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    // 获得扫码结果
    internal fun handleResult(result: String) {
        Log.d(TAG, "转换的result：$result")
        val decodeResult = ScanQRHttpRequestUtil.decodeFromBase64(result)
        Log.d(TAG, "解码后的结果是$decodeResult")
        if (null == activity) {
            hasResult = false
            return
        }
        if (null == decodeResult) {
            showCodeErrorDialog()
            return
        }
        QrCodeCheckHelper.checkQrCodeInfo(
            activity = requireActivity(),
            decodeResult = decodeResult,
            onQrCodeErr = { showCodeErrorDialog() },
            jumpToTransmitFragment = { uploadPicData ->
                val fragment = PicTransmitFragment()
                fragment.isCancelable = false
                fragment.arguments = Bundle().apply {
                    putSerializable("uploadPicData", uploadPicData)
                }
                fragment.setOnResultListener {
                    popBackResult = if (it) {
                        QR_SCAN_SUCCESS
                    } else {
                        QR_SCAN_FAIL
                    }
                    popBack()
                }
                childFragmentManager.beginTransaction().add(fragment, "PicTransmitFragment").commitAllowingStateLoss()
            },
            onHasResultFalse = { hasResult = false }
        )

    }

    @Volatile
    private var hasResult = false

    /**
     * Releases the camera while paused. onResume rebinds it through setUpCamera.
     */
    override fun onPause() {
        super.onPause()
        cameraProvider?.unbindAll()
    }



    /**
     * Set by the transfer result listener. popBack reads it, and onResume reads it to pop back
     * after a pause.
     */
    internal var popBackResult: String = ""
    internal fun popBack() {
        Navigation.findNavController(requireView()).apply {
            previousBackStackEntry?.savedStateHandle?.set("qr_result", popBackResult)
            popBackStack()
        }
    }


    /** Returns true if the device has an available back camera. False otherwise */
    private fun hasBackCamera(): Boolean {
        // Returns false while the provider has not been obtained.
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    /** Returns true if the device has an available front camera. False otherwise */
    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * Keeps one reusable NV21 buffer in the queue. joinQueue is true once that buffer has been
     * allocated, and is reset after a success so that the next frame allocates a fresh one.
     */
    private class BarCodeAnalyzer(val onBack: OnBack) : ImageAnalysis.Analyzer {
        val queue: Queue<ByteArray> = ConcurrentLinkedQueue<ByteArray>()
        val joinQueue = AtomicBoolean(false)
        val hints = Hashtable<DecodeHintType, Any>()
        val mReader: MultiFormatReader

        init {
            mReader = initReader()
        }

        /**
         * Tries the HybridBinarizer first and the GlobalHistogramBinarizer second. Decode
         * exceptions are swallowed, so a miss shows up as a null result.
         */
        fun decodeInternal(source: LuminanceSource): Result? {
            var result: Result? = null
            try {
                val bitmap = BinaryBitmap(HybridBinarizer(source))
                result = mReader.decodeWithState(bitmap)
            } catch (re: Exception) {

            }

            if (result == null) {
                try {
                    val bitmap = BinaryBitmap(GlobalHistogramBinarizer(source))
                    result = mReader.decodeWithState(bitmap)
                } catch (re: Exception) {

                }
            }

            return result
        }

        /**
         * Restricts decoding to the QR formats from DecodeFormatManager, asks for the slower, more
         * thorough search, and reads text as UTF-8.
         */
        fun initReader(): MultiFormatReader {
            val reader = MultiFormatReader()
            val formats = Vector<BarcodeFormat>()
            formats.addAll(DecodeFormatManager.QR_CODE_FORMATS)
            // 传递参数
            hints[DecodeHintType.POSSIBLE_FORMATS] = formats
            hints[DecodeHintType.TRY_HARDER] = true
            hints[DecodeHintType.CHARACTER_SET] = "UTF-8"
            reader.setHints(hints)
            return reader
        }

        /**
         * Makes up to three attempts: as given, rotated 90 degrees clockwise, and with luminance
         * inverted for light-on-dark codes. The reader is reset in finally because decodeWithState
         * keeps state between calls. In the rotation, pixel (x, y) goes to index x*dataHeight +
         * dataHeight-1-y; in a 4x3 image, (0,0) lands at index 2. The crop offsets and sizes are
         * swapped to match.
         */
        fun analyze(data: ByteArray, dataWidth: Int, dataHeight: Int, left: Int, top: Int, width: Int, height: Int): Result? {
            var rawResult: Result? = null
            try {
                val start = System.currentTimeMillis()
                val source = PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, width, height, false)
                rawResult = decodeInternal(source)

                if (rawResult == null) {
                    val rotatedData = ByteArray(data.size)
                    for (y in 0 until dataHeight) {
                        for (x in 0 until dataWidth) {
                            rotatedData[x * dataHeight + dataHeight - y - 1] = data[x + y * dataWidth]
                        }
                    }
                    rawResult = decodeInternal(PlanarYUVLuminanceSource(rotatedData, dataHeight, dataWidth, top, left, height, width, false))
                }

                // 如果有专门找白色二维码可以在这里解析黑色
                if (rawResult == null) {
                    val invertedSource = source.invert()
                    rawResult = decodeInternal(invertedSource)
                }
                if (rawResult != null) {
                    val end = System.currentTimeMillis()
                    Log.d(TAG, "Found barcode in ${end - start} ms")
                }
            } catch (re: Exception) {
            } finally {
                mReader.reset()
            }
            return rawResult
        }

        /**
         * The buffer holds width*height luminance bytes plus half that again for chroma. For
         * 640x480 that is 307200 + 153600 = 460800 bytes. Only the luminance plane is used for
         * decoding.
         */
        override fun analyze(imageProxy: ImageProxy) {
            if (!joinQueue.get()) {
                val y = imageProxy.width * imageProxy.height
                val nv21data = ByteArray(y / 4 * 2 + y)
                queue.add(nv21data)
                joinQueue.set(true)
            }

            // With no buffer queued, the frame is closed and skipped.
            if (queue.isEmpty()) {
                Log.d(TAG,"-----analyze queue.isEmpty()-----")
                imageProxy.close()
                return
            }
            val nv21data = queue.poll()
            try {
                val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                val dataWidth: Int
                val dataHeight: Int
                val rawResult:Result?

                val imageWidth = imageProxy.width
                val imageHeight = imageProxy.height
                QRImageUtils.yuv_420_888toNv21(imageProxy, nv21data)
                // For 90 or 270 degrees, the luminance is rotated clockwise and the width and
                // height are swapped, so the decoder first sees the frame upright.
                if (rotationDegrees == 90 || rotationDegrees == 270) {
                    dataWidth = imageHeight
                    dataHeight = imageWidth
                    // 转换数据
                    val rotatedData = ByteArray(nv21data.size)
                    for (y in 0 until imageHeight) {
                        for (x in 0 until imageWidth) {
                            rotatedData[x * imageHeight + imageHeight - y - 1] = nv21data[y * imageWidth + x]
                        }
                    }
                    rawResult = analyze(rotatedData, dataWidth, dataHeight, 0, 0, dataWidth, dataHeight)
                } else {
                    dataWidth = imageWidth
                    dataHeight = imageHeight
                    rawResult = analyze(nv21data, dataWidth, dataHeight, 0, 0, dataWidth, dataHeight)
                }

                // On success the buffer is not returned. On a miss or an exception it goes back to
                // the queue, and QR_SCAN_FAIL is reported, which back ignores.
                if (rawResult != null) {
                    joinQueue.set(false)
                    onBack.back(rawResult.text)
                } else {
                    // 没有找到二维码
                    queue.add(nv21data)
                    onBack.back(QR_SCAN_FAIL)
                }

            } catch (re: Exception) {
                // continue
                Log.d(TAG,"-----analyze exception-----${re.message}")
                queue.add(nv21data)
                onBack.back(QR_SCAN_FAIL)
            }

            // The frame must be closed, or CameraX delivers no further frames.
            imageProxy.close()
        }

    }

    /**
     * The tip dialog is dismissed first so that the two dialogs never overlap.
     */
    private fun showCodeErrorDialog() {
        if (codeErrorDialog == null) {
            codeErrorDialog = CodeErrorDialog(object : CodeErrorDialog.CodeErrorBtnCallback {
                override fun onBtnClick() {
                    activity?.setResult(RESULT_CANCELED)
                    activity?.finish()
                }

                override fun onCloseClick() {
                    hasResult = false
                }

            })
        }
        scanTipDialog?.dismiss()
        codeErrorDialog?.show(childFragmentManager, "codeErrorDialog")
    }

    /**
     * The analyzer reports every frame through back: decoded text on success, or QR_SCAN_FAIL
     * otherwise.
     */
    interface OnBack {
        fun back(code: String)
    }

    companion object {
        private const val TAG: String = "QrCodeScanFragment"

        const val CAN_TOAST_TIME = 3000
        /**
         * These values are returned under "qr_result". QR_SCAN_FAIL also marks frames in which
         * nothing was decoded.
         */
        const val QR_SCAN_SUCCESS = "QR_SCAN_SUCCESS"
        const val QR_SCAN_FAIL = "QR_SCAN_FAIL"

        /**
         * These are the reference ratios aspectRatio measures against: 1.33 and 1.78.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0

        var QRCodeInfo = ""

    }
}
