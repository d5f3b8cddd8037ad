package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.common.fragment.PermissionsFragment
import com.cyvizo.xcs.databinding.FragmentCameraEditBinding
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Takes the work-area photo to be corrected: back-camera preview, the device's shooting hint and
 * a shutter button; volume-down, rebroadcast by CameraActivity, also shoots. The photo goes to
 * CorrectHelper.takePictureBufferPath() and is then opened in the correction page.
 */
class CameraFragment : Fragment() {

    private var _binding: FragmentCameraEditBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var broadcastManager: LocalBroadcastManager
    private var isTakingPhoto = false

    private val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(KEY_EVENT_EXTRA, KeyEvent.KEYCODE_UNKNOWN) == KeyEvent.KEYCODE_VOLUME_DOWN) {
                takePhoto()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCameraEditBinding.inflate(inflater, container, false)
        binding.takePhotoTips.text = CorrectHelper.getCameraBottomTipsRes()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(binding.toolbar)
        cameraExecutor = Executors.newSingleThreadExecutor()
        broadcastManager = LocalBroadcastManager.getInstance(view.context)
        broadcastManager.registerReceiver(volumeDownReceiver, IntentFilter(KEY_EVENT_ACTION))

        binding.toolbar.setNavigationOnClickListener {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
        binding.takePhoto.setOnClickListener {
            takePhoto()
        }
    }

    override fun onResume() {
        super.onResume()
        // The permission may have been revoked while the app was in the background.
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            findNavController().navigate(CameraFragmentDirections.actionCameraToPermissions())
            return
        }
        isTakingPhoto = false
        viewLifecycleOwner.lifecycleScope.launch {
            bindCameraUseCases()
        }
    }

    override fun onPause() {
        super.onPause()
        cameraProvider?.unbindAll()
    }

    override fun onDestroyView() {
        broadcastManager.unregisterReceiver(volumeDownReceiver)
        cameraExecutor.shutdown()
        _binding = null
        super.onDestroyView()
    }

    private suspend fun bindCameraUseCases() {
        val provider = ProcessCameraProvider.getInstance(requireContext()).await()
        cameraProvider = provider
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(binding.cameraPreview.surfaceProvider)
        }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setFlashMode(lightSwitchNum)
            .build()
        imageCapture = capture
        try {
            provider.unbindAll()
            provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        // One shot at a time; a second press while saving is ignored.
        if (isTakingPhoto) return
        isTakingPhoto = true
        val photoFile = File(CorrectHelper.takePictureBufferPath())
        photoFile.parentFile?.mkdirs()
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        capture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                onPhotoSaved(photoFile)
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e(TAG, "Photo capture failed: ${exception.message}", exception)
                isTakingPhoto = false
            }
        })
    }

    /**
     * Opens the correction page for the shot CameraX saved at [photoFile].
     */
    internal fun onPhotoSaved(photoFile: File) {
        lifecycleScope.launch {
            // A photo saved after the page left the screen is not opened.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            // The new photo must be corrected again rather than reuse the last result.
            CorrectHelper.clearBeforeReTakePhoto()
            findNavController().navigate(CameraFragmentDirections.actionCameraToCorrectPhoto(photoFile.absolutePath))
        }
    }

    companion object {
        private const val TAG = "CameraFragment"

        /**
         * The ImageCapture flash mode of the next binding, as CameraX numbers it: 0 auto, 1 on,
         * 2 off.
         */
        private var lightSwitchNum = ImageCapture.FLASH_MODE_ON

        fun setLightSwitchNum(num: Int) {
            lightSwitchNum = num
        }
    }
}
