/*
 * Shows the camera edit layout under a black status bar and deletes the crop image folder in the
 * cache directory each time the activity is created. Callers start it for a result and may pass a
 * selected image path under SELECT_IMAGE_KEY.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.ActivityCameraEditBinding
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.io.File
import java.io.IOException

class CameraEntryActivity : AppCompatActivity() {

    companion object {
        val TAG = CameraEntryActivity::class.java.simpleName
        const val CROP_IMAGE_DIR = "cropImage"
        const val SELECT_IMAGE_KEY = "SelectImageKey"

        /**
         * The extra is added only when a path is given, so a receiver sees no extra at all when
         * selectImagePath is null.
         */
        fun start(act: Activity, requestCode: Int, selectImagePath: String? = null) {
            val intent = Intent(act, CameraEntryActivity::class.java)
            if (selectImagePath != null) {
                intent.putExtra(SELECT_IMAGE_KEY, selectImagePath)
            }
            act.startActivityForResult(intent, requestCode)
        }
    }


    private val binding by lazy { ActivityCameraEditBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before the layout is set, so any earlier cropImage folder is gone before views
        // or fragments start using it.
        clearPhotoCache()
        setContentView(binding.root)
        StatusBarHelper.setStatusBar(this, getColor(R.color.black), false)
    }

    private fun clearPhotoCache() {
        val targetFile = File(cacheDir.absolutePath, CROP_IMAGE_DIR)
        if (targetFile.exists()) {
            try {
                // deleteRecursively signals partial failure through a false result rather than by
                // throwing, so the outcome is logged either way.
                val result = targetFile.deleteRecursively()
                Log.i(TAG, "clearPhotoCache result: $result")
            } catch (e: IOException) {
                Log.e(TAG, "clearPhotoCache error", e)
            }
        }
    }
}
