/*
 * Records one calibration video with CameraX. Each resume empties the output folder, binds a 16:9
 * preview and a highest-quality video use case to the view lifecycle, and wires up the custom
 * record button. A long press first locks autofocus on the preview centre, then starts a
 * recording. Its events pass through captureListener, which caches the last non-status event in
 * recordingState and forwards every event to updateUI and showVideo. When the button reports the
 * end, the recording is stopped and isRecordFinish is set, so only that Finalize opens the video
 * viewer with the saved file's URI; a failed Finalize restores the idle controls instead.
 */
package com.cyvizo.xcs.second_calibrate.video_record.fragment

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.cyvizo.xcs.common.fragment.PermissionsFragment
import com.cyvizo.xcs.databinding.FragmentVideoRecordBinding
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import com.cyvizo.xcs.view.CircleProgressButtonView
import com.cyvizo.xlink.core.util.FileUtil

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.launch

class VideoRecordFragment : Fragment() {

    companion object {
        val TAG: String = VideoRecordFragment::class.java.simpleName

        /**
         * Latest zoom ratio from the camera's zoom state, updated once toFixAF has started
         * observing it. It lives in the companion object, so it is shared by every instance and
         * outlives the fragment; it starts at 1.0.
         */
        var currentFocalLength = 1.0f
    }

    /**
     * Non-null view of the binding, usable only between onCreateView and onDestroyView. Outside
     * that window the backing field is null and this accessor throws.
     */
    private val fragmentCameraBinding get() = _fragmentCameraBinding!!
    private var _fragmentCameraBinding: FragmentVideoRecordBinding? = null
    /**
     * Set by initCameraFragment to the second_calibrate/video folder, which startRecording writes
     * into.
     */
    private var outputDirectory: File? = null
    /**
     * Null until startRecording succeeds, and set back to null once onRecordFinishedListener has
     * stopped the recording.
     */
    private var activeRecording: Recording? = null
    /**
     * Last Start or Finalize event, since Status events are filtered out. Null or Finalize means a
     * new long press may start recording.
     */
    private var recordingState: VideoRecordEvent? = null
    /**
     * When true, startRecording enables audio on the prepared recording. resetUIandState sets it
     * back to false.
     */
    private var audioEnabled = false
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var cameraExecutor: ExecutorService? = null
    /**
     * Cleared on every initCameraFragment and set only in onRecordFinishedListener. showVideo acts
     * on a Finalize only while this is true, so a finalize the button did not request does not
     * navigate.
     */
    private var isRecordFinish: Boolean = false
    /**
     * Lazy, so the context is required at first use, not at construction. It runs recording events
     * and the focus listener on the main thread, where they may touch views.
     */
    private val mainThreadExecutor by lazy { ContextCompat.getMainExecutor(requireContext()) }
    private var cameraManager: CameraManager? = null
    /**
     * Picks the default back or front camera in bindCameraUseCases; switchCamera flips it.
     */
    private var isBack = true

    enum class UiState {
        IDLE,
        RECORDING,
        FINALIZED,
    }

    /**
     * Status events arrive repeatedly during recording. Excluding them keeps recordingState on the
     * Start or Finalize event that the long-press and finish handlers test.
     */
    private val captureListener = Consumer<VideoRecordEvent> { event ->
        // cache the recording state
        if (event !is VideoRecordEvent.Status) {
            recordingState = event
        }
        updateUI(event)
        if (event is VideoRecordEvent.Finalize) {
            // display the captured video
            showVideo(event)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _fragmentCameraBinding = FragmentVideoRecordBinding.inflate(inflater, container, false)
        fragmentCameraBinding.scanBoxView.setBarCodeTipText(LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate"))
        fragmentCameraBinding.scanBoxView.setQRCodeTipText(LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate"))
        fragmentCameraBinding.tvTips.text = LanguageUtil.getLanguageString("app_v2_2.rotate_camera_shoot")
        return fragmentCameraBinding.root
    }

    /**
     * Runs on every resume, so coming back to this screen deletes any earlier video and rebinds
     * the camera from scratch.
     */
    override fun onResume() {
        super.onResume()
        // Make sure that all permissions are still present
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            findNavController().navigate(VideoRecordFragmentDirections.actionCameraToPermissions())
        }
        initCameraFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(fragmentCameraBinding.backButton)
        // Leaving through the back button reports RESULT_CANCELED to the hosting activity before
        // finishing it.
        fragmentCameraBinding.backButton.setOnClickListener {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
    }

    /**
     * After this, late callbacks must not use fragmentCameraBinding; showVideo goes through
     * _fragmentCameraBinding?.apply for that reason.
     */
    override fun onDestroyView() {
        _fragmentCameraBinding = null
        super.onDestroyView()

        // Shut down our background executor
        cameraExecutor?.shutdown()
    }

    /**
     * Suspends until the camera provider future completes, builds fresh Preview and VideoCapture
     * use cases, then rebinds them to the view lifecycle with the camera chosen by isBack.
     */
    private suspend fun bindCameraUseCases() {
        // CameraProvider
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProvider = cameraProviderFuture.await()
        val cameraSelector = if (isBack) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA

        // 分辨率调整为16:9增大预览视野
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .build()
        val preview = Preview.Builder()
            .setResolutionSelector(resolutionSelector)
            .build()
            .apply {
                setSurfaceProvider(fragmentCameraBinding.previewView.surfaceProvider)
            }

        // VideoCapture
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HIGHEST))
            .build()
        // Replaced on every bind, so startRecording always records through the recorder attached
        // to the currently bound camera.
        videoCapture = VideoCapture.withOutput(recorder)

        // Binding fails, for example, when no camera matches the selector. The exception is logged
        // and state is reset through resetUIandState instead of crashing.
        try {
            // Must unbind the use-cases before rebinding them.
            cameraProvider?.unbindAll()
            // Bind use cases to camera
            camera = cameraProvider?.bindToLifecycle(
                viewLifecycleOwner, cameraSelector, videoCapture, preview
            )

            // cameraManager for camera parameter setting
            if (!validDevice()) return
            cameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val id = cameraManager?.cameraIdList?.get(0) ?: "0"

                cameraManager?.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                    }
                }, null)

            } catch (throwable: Throwable) {

            }
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
            resetUIandState("bindToLifecycle failed: $exc")
        }
    }

    /** Get the center point of a view. */
    private fun getViewCenter(view: View): Point {
        // Calculate the center point of the view, in the view's own coordinates as the metering
        // point factory expects.
        val centerX = view.width / 2
        // Integer halves in the view's own coordinates. A 1080x1920 preview gives (540, 960); an
        // odd width such as 1081 rounds down to 540.
        val centerY = view.height / 2

        // Return a Point object representing the center point.
        return Point(centerX, centerY)
    }

    private fun validDevice(): Boolean {
        return false
    }

    /**
     * Requests an AF-only focus at the preview centre with auto-cancel disabled, so the lock holds
     * until another focus action replaces it. It runs call on the main thread once the focus
     * future completes, whatever the outcome.
     */
    private fun toFixAF(call: () -> Unit) {
        val factory = fragmentCameraBinding.previewView.meteringPointFactory
        val previewRealPoint = getViewCenter(fragmentCameraBinding.previewView)
        val point = factory.createPoint(previewRealPoint.x.toFloat(), previewRealPoint.y.toFloat())
        val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).disableAutoCancel().build()
        val result = camera?.cameraControl?.startFocusAndMetering(action)
        // track the current zoom ratio
        camera?.cameraInfo?.zoomState?.removeObservers(this)
        camera?.cameraInfo?.zoomState?.observe(this) {
            currentFocalLength = it.zoomRatio
        }
        result?.addListener(Runnable {
            // get() throws when the focus action was cancelled or failed, for example when the
            // camera was unbound. runCatching turns that into null, which counts as not focused.
            val focusResult = runCatching { result.get() }.getOrNull()
            if (focusResult?.isFocusSuccessful == true) {
                // af success
                // fix af when af success to avoid change af when camera's viewpoint move.
                try {
                    if (validDevice()) {
                        val camera2Control = Camera2CameraControl.from(camera!!.cameraControl)
                        val id = cameraManager?.cameraIdList?.get(0) ?: "0"
                        val characteristics = cameraManager?.getCameraCharacteristics(id)
                        val captureRequestOptions: CaptureRequestOptions = CaptureRequestOptions.Builder().apply {
                            setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
                            setCaptureRequestOption(
                                CaptureRequest.LENS_FOCUS_DISTANCE, // or LENS_FOCAL_LENGTH
                                characteristics?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.get(0) ?: 0.0f
                            )
                        }.build()
                        camera2Control.captureRequestOptions = captureRequestOptions
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            Log.e(TAG, "isDone -> ${result.isDone} isCancel -> ${result.isCancelled} isFocusSuccessful -> ${focusResult?.isFocusSuccessful}")
            // Called even when focusing failed, so a long press always goes on to start recording.
            call()
        }, mainThreadExecutor)
    }

    /**
     * Unbinding stops the camera while the fragment is not visible. The controls go back to their
     * idle look: back button shown, timer reset and hidden, tips shown.
     */
    override fun onPause() {
        super.onPause()
        cameraProvider?.unbindAll()
        fragmentCameraBinding.backButton.visibility = View.VISIBLE
        fragmentCameraBinding.tvTime.text = defaultTime()
        fragmentCameraBinding.tvTime.visibility = View.INVISIBLE
        fragmentCameraBinding.tvTips.visibility = View.VISIBLE
        fragmentCameraBinding.btnRecord.onPause()
    }

    /**
     * Same zero-padded pattern that onTimeChange writes while recording.
     */
    private fun defaultTime(): String {
        return "00:00:00"
    }

    /**
     * Uses a fixed file name; initCameraFragment empties the folder on each resume, so one session
     * holds one file. If videoCapture is still null, activeRecording stays null but the start
     * message is logged anyway.
     */
    private fun startRecording() {
        val outFile = File(outputDirectory, "correct_video001.mp4").also {
            Log.i(TAG, "outFile: $it")
        }
        val outputOptions = FileOutputOptions.Builder(outFile).build()
        activeRecording = videoCapture?.output
            ?.prepareRecording(requireActivity(), outputOptions)
            ?.apply {
                if (audioEnabled) withAudioEnabled()
            }?.start(mainThreadExecutor, captureListener)
        Log.i(TAG, "Recording started")
    }

    /**
     * Builds <app root>/second_calibrate/video. The parent is created if missing; an existing
     * video folder is deleted and recreated, which removes earlier recordings.
     */
    private fun initCameraFragment() {
        outputDirectory = File(FileUtil.getAppRootPth(activity), "second_calibrate")
        if (!outputDirectory!!.exists()) {
            outputDirectory!!.mkdirs()
        }
        outputDirectory = File(outputDirectory, "video")
        if (!outputDirectory!!.exists()) {
            outputDirectory!!.mkdirs()
        } else {
            // clear to retake corner video
            FileHelper.deleteDirectory(outputDirectory!!)
            outputDirectory!!.mkdirs()
        }
        isRecordFinish = false
        cameraExecutor = Executors.newSingleThreadExecutor()
        initializeUI()
        // Launched in the view lifecycle scope, so the suspended binding is cancelled if the view
        // is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            // execute camera initialization
            bindCameraUseCases()
        }
    }

    /**
     * Flips between back and front cameras and rebinds all use cases, replacing the current
     * preview and recorder.
     */
    private fun switchCamera() {
        isBack = !isBack
        lifecycleScope.launch {
            bindCameraUseCases()
        }
    }

    /*
        Long press the record button: fix AF, then start recording with a running timer.
        When the button reports the recording is finished, stop it and pass the video on.
     */
    private fun initializeUI() {
        fragmentCameraBinding.apply {
            fragmentCameraBinding.btnRecord.onEventListener = object : CircleProgressButtonView.OnEventListener {
                override fun onLongClick(callback: CircleProgressButtonView.DoCallback?) {
                    // Starting is allowed only before the first recording or after the last one
                    // finalized. A cached Start event blocks a second long press while a recording
                    // runs.
                    if (recordingState == null || recordingState is VideoRecordEvent.Finalize) {
                        // cache the AF when camera in focus state
                        // fix AF before recording to avoid correct jitter.
                        toFixAF {
                            fragmentCameraBinding.backButton.visibility = View.GONE
                            startRecording()
                            fragmentCameraBinding.tvTime.visibility = View.VISIBLE
                            fragmentCameraBinding.tvTips.visibility = View.INVISIBLE
                            // The button callback is signalled only after focus has completed and
                            // the recording has been requested, so its timing begins together with
                            // the recording.
                            callback?.start()
                        }
                    }
                }

                override fun onTimeChange(currentTime: Int) {
                    // Pads single digits: 7 shows "00:00:07", 42 shows "00:00:42".
                    val text = if (currentTime < 10) "00:00:0$currentTime" else "00:00:$currentTime"
                    fragmentCameraBinding.tvTime.text = text
                }

                override fun onRecordFinishedListener() {
                    // finishing recording
                    val recording = activeRecording
                    // Stops at most once: activeRecording is nulled afterwards, and an already
                    // finalized recording is left alone. isRecordFinish is set before stop() so
                    // the resulting Finalize passes showVideo's check.
                    if (recording != null && recordingState !is VideoRecordEvent.Finalize) {
                        isRecordFinish = true
                        recording.stop()
                        activeRecording = null
                    }
                }
            }
        }
    }

    /**
     * Only Start and Finalize reach showUI. Pause and Resume are ignored, and any other event type
     * is logged as an error.
     */
    private fun updateUI(event: VideoRecordEvent) {
        when (event) {
            is VideoRecordEvent.Status ->
                // status updates need no UI change
                return

            is VideoRecordEvent.Start -> {
                showUI(UiState.RECORDING, event.getName())
            }

            is VideoRecordEvent.Pause, is VideoRecordEvent.Resume -> {
            }

            is VideoRecordEvent.Finalize -> {
                showUI(UiState.FINALIZED, event.getName())
            }

            else -> {
                Log.e(TAG, "Error(Unknown Event) from Recorder")
                return
            }
        }
    }

    /**
     * Only writes the status text to the log; no views change here.
     */
    private fun showUI(state: UiState, status: String = "idle") {
        Log.i(TAG, "showUI: UiState: $status")
    }

    /**
     * Logs the reason through showUI and turns audio back off for the next recording.
     */
    private fun resetUIandState(reason: String) {
        showUI(UiState.IDLE, reason)
        audioEnabled = false
    }

    private fun showVideo(event: VideoRecordEvent) {
        // only handle finalize
        if (event !is VideoRecordEvent.Finalize) return
        // Finalize events that did not follow onRecordFinishedListener are dropped here without
        // any UI change.
        if (!isRecordFinish) return
        if (event.hasError()) {
            Log.e(TAG, "Recording finalized with error: ${event.error}", event.cause)
            resetUIandState("Finalize error: ${event.error}")
            // Safe-call on the backing field because this event can arrive after onDestroyView has
            // cleared the binding.
            _fragmentCameraBinding?.apply {
                backButton.visibility = View.VISIBLE
                tvTime.text = defaultTime()
                tvTime.visibility = View.INVISIBLE
                tvTips.visibility = View.VISIBLE
            }
            return
        }

        // The URI points at the file chosen in startRecording, since the recording used
        // FileOutputOptions.
        onRecordingSaved(event.outputResults.outputUri)
    }

    /**
     * Opens the viewer for the recording CameraX saved at [uri].
     */
    internal fun onRecordingSaved(uri: Uri) {
        lifecycleScope.launch {
            // Skips navigation when the fragment is below STARTED, for example when a Finalize
            // arrives after onPause.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                findNavController().navigate(
                    VideoRecordFragmentDirections.actionCameraFragmentToVideoViewer(uri)
                )
            }
        }
    }
}
