package com.cyvizo.xcs.camera

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.databinding.FragmentCameraEditBinding
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * The camera page of CameraFragment, CameraEntryFragment and TakePictureFragment: back-camera
 * preview, a hint and a shutter button; the toolbar's back cancels the activity. Each shot is saved
 * by CameraX at [photoFile] and then handed to [openPhoto].
 */
abstract class CameraShotFragment : Fragment() {

    private var _binding: FragmentCameraEditBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService
    private var isTakingPhoto = false
    private val logTag: String get() = javaClass.simpleName

    /** The hint under the preview; null keeps the layout's. */
    protected open val tips: String? = null

    protected abstract fun hasPermissions(): Boolean

    /** To the permission page, where the camera permission is asked for. */
    protected abstract fun toPermissions(): NavDirections

    /** Where the next shot is saved. */
    protected abstract fun photoFile(): File

    /** Opens the next page for the shot at [photoFile]. */
    protected abstract fun openPhoto(photoFile: File)

    protected open fun captureBuilder(): ImageCapture.Builder =
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)

    protected open fun onCameraBound(camera: Camera) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCameraEditBinding.inflate(inflater, container, false)
        tips?.let { binding.takePhotoTips.text = it }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(binding.toolbar)
        cameraExecutor = Executors.newSingleThreadExecutor()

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
        if (!hasPermissions()) {
            findNavController().navigate(toPermissions())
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
        val capture = captureBuilder().build()
        imageCapture = capture
        try {
            provider.unbindAll()
            onCameraBound(provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture))
        } catch (exc: Exception) {
            Log.e(logTag, "Use case binding failed", exc)
        }
    }

    protected fun takePhoto() {
        val capture = imageCapture ?: return
        // One shot at a time; a second press while saving is ignored.
        if (isTakingPhoto) return
        isTakingPhoto = true
        val photoFile = photoFile()
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        capture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                onPhotoSaved(photoFile)
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e(logTag, "Photo capture failed: ${exception.message}", exception)
                isTakingPhoto = false
            }
        })
    }

    /**
     * Opens the next page for the shot CameraX saved at [photoFile].
     */
    internal fun onPhotoSaved(photoFile: File) {
        lifecycleScope.launch {
            // A photo saved after the page left the screen is not opened.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            openPhoto(photoFile)
        }
    }
}
