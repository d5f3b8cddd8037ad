package com.cyvizo.xcs.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.camera.core.ImageCapture
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.common.fragment.PermissionsFragment
import java.io.File

/**
 * Takes the work-area photo to be corrected: back-camera preview, the device's shooting hint and
 * a shutter button; volume-down, rebroadcast by CameraActivity, also shoots. The photo goes to
 * CorrectHelper.takePictureBufferPath() and is then opened in the correction page.
 */
class CameraFragment : CameraShotFragment() {

    private lateinit var broadcastManager: LocalBroadcastManager

    private val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(KEY_EVENT_EXTRA, KeyEvent.KEYCODE_UNKNOWN) == KeyEvent.KEYCODE_VOLUME_DOWN) {
                takePhoto()
            }
        }
    }

    override val tips: String get() = CorrectHelper.getCameraBottomTipsRes()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        broadcastManager = LocalBroadcastManager.getInstance(view.context)
        broadcastManager.registerReceiver(volumeDownReceiver, IntentFilter(KEY_EVENT_ACTION))
    }

    override fun onDestroyView() {
        broadcastManager.unregisterReceiver(volumeDownReceiver)
        super.onDestroyView()
    }

    override fun hasPermissions() = PermissionsFragment.hasPermissions(requireContext())

    override fun toPermissions() = CameraFragmentDirections.actionCameraToPermissions()

    override fun captureBuilder(): ImageCapture.Builder = super.captureBuilder().setFlashMode(lightSwitchNum)

    override fun photoFile(): File {
        val photoFile = File(CorrectHelper.takePictureBufferPath())
        photoFile.parentFile?.mkdirs()
        return photoFile
    }

    /**
     * Opens the correction page for the shot.
     */
    override fun openPhoto(photoFile: File) {
        // The new photo must be corrected again rather than reuse the last result.
        CorrectHelper.clearBeforeReTakePhoto()
        findNavController().navigate(CameraFragmentDirections.actionCameraToCorrectPhoto(photoFile.absolutePath))
    }

    companion object {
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
