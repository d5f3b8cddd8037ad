package com.cyvizo.xcs.camera

import android.app.Activity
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
import com.cyvizo.xcs.databinding.FragmentPhotoConfirmBinding
import com.cyvizo.xcs.util.ImageUtil
import java.io.File
import java.io.InputStream

/**
 * Serves as the argument key for both camera fragments and, in PhotoEditFragment, as the key of
 * the result intent's extra.
 */
const val KEY_PHOTO_PATH = "photoPath"

/**
 * @title - PhotoConfirmFragment
 * @notes - Confirm whether to elect the image
 */
class PhotoConfirmFragment : Fragment() {

    lateinit var binding: FragmentPhotoConfirmBinding
    /**
     * Read once on first access; it is null when the fragment has no arguments or the key is
     * absent.
     */
    private val photoPath: String? by lazy {
        arguments?.getString(KEY_PHOTO_PATH, null)
    }
    private var realPhotoPath = ""
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = FragmentPhotoConfirmBinding.inflate(inflater, container, false)

        realPhotoPath = photoPath?.let {
            if (it.startsWith("content://")) {
                val fileUri = Uri.parse(it)
                // openInputStream may return null, in which case copyImageToCache returns "" and
                // decoding below fails.
                val inputStream = requireActivity().contentResolver.openInputStream(fileUri)
                copyImageToCache(inputStream)
            } else {
                it
            }
        }.orEmpty()
        val options = BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, so it halves bitmap memory
        // and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        var bitmap = BitmapFactory.decodeFile(realPhotoPath, options)
        // decodeFile gives null for an unreadable or undecodable path; the activity is finished,
        // but a view must still be returned.
        if (bitmap == null) {
            requireActivity().finish()
            return binding.root
        }
        bitmap = ImageUtil.rotateImage(bitmap, ImageUtil.readPictureDegree(realPhotoPath))

        binding.imageView.setImageBitmap(bitmap)

        binding.cancel.setOnClickListener {
            cancel()
        }

        binding.select.setOnClickListener {
            // The edit screen always receives a file path, never the original content URI.
            val extras = PhotoConfirmFragmentDirections.actionPhotoConfirmFragmentToPhotoEditFragment(realPhotoPath)
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(extras)
        }

        binding.toolbar.setNavigationOnClickListener {
            cancel()
        }
        return binding.root
    }

    /**
     * Streams the input in 1 KB chunks into a file named by the current millisecond, replacing any
     * file with that name. It closes both streams even if a read fails and returns "" for a null
     * stream.
     */
    private fun copyImageToCache(inputStream: InputStream?): String{
        if (inputStream != null) {
            val cacheDir = requireActivity().cacheDir.let{ File(it.absolutePath, "cropImage") }
            if (!cacheDir.exists()){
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

    fun cancel() {
        requireActivity().setResult(Activity.RESULT_CANCELED)
        requireActivity().finish()
    }
}
