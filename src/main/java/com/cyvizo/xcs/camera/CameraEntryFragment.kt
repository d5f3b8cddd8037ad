package com.cyvizo.xcs.camera

import android.app.Activity
import android.os.Bundle
import android.util.Log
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
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.databinding.FragmentCameraEditBinding
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Takes a material photo for cropping: back-camera preview and a shutter button. The photo goes
 * to the activity's cache folder cropImage (emptied each time CameraEntryActivity starts) and is
 * then opened in the crop page.
 */
class CameraEntryFragment : Fragment() {

    private var _binding: FragmentCameraEditBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService
    private var isTakingPhoto = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCameraEditBinding.inflate(inflater, container, false)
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
        if (!CameraPermissionFragment.hasPermissions(requireContext())) {
            findNavController().navigate(CameraEntryFragmentDirections.actionCameraEntryFragmentToCameraPermissionFragment())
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
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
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
        val cropDir = File(requireContext().cacheDir, CameraEntryActivity.CROP_IMAGE_DIR)
        cropDir.mkdirs()
        val photoFile = File(cropDir, "${System.currentTimeMillis()}.jpg")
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
     * Opens the crop page for the shot CameraX saved at [photoFile].
     */
    internal fun onPhotoSaved(photoFile: File) {
        lifecycleScope.launch {
            // A photo saved after the page left the screen is not opened.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            findNavController().navigate(
                CameraEntryFragmentDirections.actionCameraEntryFragmentToPhotoEditFragment(photoFile.absolutePath)
            )
        }
    }

    companion object {
        private const val TAG = "CameraEntryFragment"
    }
}
