package com.cyvizo.xcs.camera

import androidx.navigation.fragment.findNavController
import java.io.File

/**
 * Takes a material photo for cropping: back-camera preview and a shutter button. The photo goes
 * to the activity's cache folder cropImage (emptied each time CameraEntryActivity starts) and is
 * then opened in the crop page.
 */
class CameraEntryFragment : CameraShotFragment() {

    override fun hasPermissions() = CameraPermissionFragment.hasPermissions(requireContext())

    override fun toPermissions() = CameraEntryFragmentDirections.actionCameraEntryFragmentToCameraPermissionFragment()

    override fun photoFile(): File {
        val cropDir = File(requireContext().cacheDir, CameraEntryActivity.CROP_IMAGE_DIR)
        cropDir.mkdirs()
        return File(cropDir, "${System.currentTimeMillis()}.jpg")
    }

    /**
     * Opens the crop page for the shot.
     */
    override fun openPhoto(photoFile: File) {
        findNavController().navigate(
            CameraEntryFragmentDirections.actionCameraEntryFragmentToPhotoEditFragment(photoFile.absolutePath)
        )
    }
}
