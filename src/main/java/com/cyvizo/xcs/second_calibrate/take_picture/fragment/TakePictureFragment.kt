package com.cyvizo.xcs.second_calibrate.take_picture.fragment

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
import com.cyvizo.xcs.common.fragment.PermissionsFragment
import com.cyvizo.xcs.databinding.FragmentCameraEditBinding
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Takes the photo of the calibration board for the second calibration: back-camera preview, the
 * shooting hint and a shutter button. The photo goes to second_calibrate/picture under the app
 * root and is then opened in the viewer; the zoom ratio it was taken at is kept in
 * [currentFocalLength] for the calibration result.
 */
class TakePictureFragment : Fragment() {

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
        binding.takePhotoTips.text = LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate")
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
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            findNavController().navigate(TakePictureFragmentDirections.actionCameraToPermissions())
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
            val camera = provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
            // track the current zoom ratio
            camera.cameraInfo.zoomState.observe(viewLifecycleOwner) {
                currentFocalLength = it.zoomRatio
            }
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        // One shot at a time; a second press while saving is ignored.
        if (isTakingPhoto) return
        isTakingPhoto = true
        // The name is fixed, so a retake replaces the previous photo.
        val pictureDir = File(FileUtil.getAppRootPth(activity), "second_calibrate/picture")
        pictureDir.mkdirs()
        val photoFile = File(pictureDir, "correct_picture001.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        capture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                lifecycleScope.launch {
                    // A photo saved after the page left the screen is not opened.
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
                    findNavController().navigate(
                        TakePictureFragmentDirections.actionTakePictureToPhotoViewer(photoFile.absolutePath)
                    )
                }
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e(TAG, "Photo capture failed: ${exception.message}", exception)
                isTakingPhoto = false
            }
        })
    }

    companion object {
        private const val TAG = "TakePictureFragment"

        /** Zoom ratio of the camera, sent with the calibration result as lensPosition. */
        var currentFocalLength = 1.0f
    }
}
