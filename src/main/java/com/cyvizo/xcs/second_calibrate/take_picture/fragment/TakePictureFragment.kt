package com.cyvizo.xcs.second_calibrate.take_picture.fragment

import androidx.camera.core.Camera
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.camera.CameraShotFragment
import com.cyvizo.xcs.common.fragment.PermissionsFragment
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

/**
 * Takes the photo of the calibration board for the second calibration: back-camera preview, the
 * shooting hint and a shutter button. The photo goes to second_calibrate/picture under the app
 * root and is then opened in the viewer; the zoom ratio it was taken at is kept in
 * [currentFocalLength] for the calibration result.
 */
class TakePictureFragment : CameraShotFragment() {

    override val tips: String get() = LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate")

    override fun hasPermissions() = PermissionsFragment.hasPermissions(requireContext())

    override fun toPermissions() = TakePictureFragmentDirections.actionCameraToPermissions()

    override fun onCameraBound(camera: Camera) {
        // track the current zoom ratio
        camera.cameraInfo.zoomState.observe(viewLifecycleOwner) {
            currentFocalLength = it.zoomRatio
        }
    }

    override fun photoFile(): File {
        // The name is fixed, so a retake replaces the previous photo.
        val pictureDir = File(FileUtil.getAppRootPth(activity), "second_calibrate/picture")
        pictureDir.mkdirs()
        return File(pictureDir, "correct_picture001.jpg")
    }

    override fun openPhoto(photoFile: File) {
        findNavController().navigate(TakePictureFragmentDirections.actionTakePictureToPhotoViewer(photoFile.absolutePath))
    }

    companion object {
        /** Zoom ratio of the camera, sent with the calibration result as lensPosition. */
        var currentFocalLength = 1.0f
    }
}
