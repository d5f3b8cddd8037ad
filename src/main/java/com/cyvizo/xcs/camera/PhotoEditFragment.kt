package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.FragmentPhotoEditBinding
import com.cyvizo.xcs.util.ImageUtil
import com.cyvizo.xcs.util.LanguageUtil
import java.io.File
import java.io.InputStream

/**
 * @title - PhotoEditFragment
 * @notes - cut the image
 */

class PhotoEditFragment : Fragment() {
    private lateinit var binding: FragmentPhotoEditBinding
    private val photoPath: String? by lazy {
        arguments?.getString(KEY_PHOTO_PATH, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPhotoEditBinding.inflate(inflater, container, false)
        // The hint text comes from LanguageUtil by key rather than from string resources.
        binding.tips.text = LanguageUtil.getLanguageString("app_v2_2.crop_not_crop")
        val realPhotoPath = photoPath?.let {
            if (it.startsWith("content://")) {
                val fileUri = Uri.parse(it)
                val inputStream = requireActivity().contentResolver.openInputStream(fileUri)
                copyImageToCache(inputStream)
            } else {
                it
            }
        }.orEmpty()

        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        var bitmap = BitmapFactory.decodeFile(realPhotoPath, options)
        // When nothing can be decoded, the activity is finished without calling setResult.
        if (bitmap == null) {
            requireActivity().finish()
            return binding.root
        }
        bitmap = ImageUtil.rotateImage(bitmap, ImageUtil.readPictureDegree(realPhotoPath))

        binding.clipView.setBitmapResource(bitmap!!)

        binding.cancel.setOnClickListener {
            // popBackStack returns false when there is nothing to pop, for example when this
            // screen was the start destination, so the activity is finished instead.
            if (!Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .popBackStack()) {
                requireActivity().finish()
            }
        }

        binding.confirm.setOnClickListener {
            // The callback receives the cropped bitmap. Saving and finishing happen only once
            // clipView delivers it.
            binding.clipView.saveBitmap {
                val path = saveCropImage(it)
                setSaveResult(path)
            }
        }

        binding.toolbar.setNavigationOnClickListener {
            // Routes the toolbar through the same back-or-finish logic as the cancel button.
            binding.cancel.performClick()
        }
        binding.ivVector.setOnClickListener {
            binding.clipView.rotateBitmap()
        }
        return binding.root
    }



    /**
     * Writes the bitmap as JPEG at quality 100 to cache/cropImage/<millis>.jpg and returns its
     * absolute path. Cached copies in this folder carry no extension, so the two kinds of file
     * stay distinct.
     */
    private fun saveCropImage(bitmap: Bitmap): String {
        val cacheDir = requireActivity().cacheDir.let { File(it.absolutePath, "cropImage") }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val temp = File(cacheDir, "${System.currentTimeMillis()}.jpg")
        val stream = temp.outputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        stream.flush()
        stream.close()
        return temp.absolutePath
    }

    /**
     * setResult must come before finish for the caller to receive the path.
     */
    private fun setSaveResult(path: String) {
        val intent = Intent().apply {
            putExtra(KEY_PHOTO_PATH, path)
        }
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    /**
     * Copies the stream in 1 KB chunks to a millisecond-named cache file, closing both streams in
     * finally. It returns "" for a null stream.
     */
    private fun copyImageToCache(inputStream: InputStream?): String {
        if (inputStream != null) {
            val cacheDir = requireActivity().cacheDir.let { File(it.absolutePath, "cropImage") }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            val temp = File(cacheDir, System.currentTimeMillis().toString())
            if (temp.exists()) {
                temp.delete()
            }
            temp.createNewFile()

            val output = temp.outputStream().buffered()
            try {
                val buffer = ByteArray(1024)
                var length: Int
                while (inputStream.read(buffer).also { length = it } != -1) {
                    output.write(buffer, 0, length)
                }
            } finally {
                inputStream.close()
                output.close()
            }

            return temp.absolutePath
        }
        return ""
    }
}
