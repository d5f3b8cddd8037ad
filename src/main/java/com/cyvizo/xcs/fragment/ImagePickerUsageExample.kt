/*
 * Fragment with one button that opens ImagePickerBottomSheetFragment as a child and acts as its
 * listener. The picker calls back with a Uri from the gallery or the camera, and both paths load
 * it into the ImageView with Glide and show a localized toast. The views are lateinit and set in
 * onCreateView, so callbacks are only valid after the view exists.
 */
package com.cyvizo.xcs.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.LanguageUtil

class ImagePickerUsageExample : Fragment(), ImagePickerBottomSheetFragment.ImagePickerListener {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var imageView: ImageView
    private lateinit var selectButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_image_picker_example, container, false)
        
        imageView = view.findViewById(R.id.image_view)
        selectButton = view.findViewById(R.id.btn_select_image)

        selectButton.setOnClickListener {
            showImagePicker()
        }

        return view
    }

    private fun showImagePicker() {
        // This fragment is passed as the listener, and the child fragment manager ties the sheet
        // to this fragment's lifetime.
        val imagePicker = ImagePickerBottomSheetFragment.newInstance(this)
        imagePicker.show(childFragmentManager, "ImagePicker")
    }

    /**
     * Glide.with(this) binds the load to this fragment's lifecycle, so the request stops when the
     * fragment does.
     */
    override fun onImageSelected(imageUri: Uri) {
        // 处理从相册选择的图片
        Glide.with(this)
            .load(imageUri)
            .into(imageView)
        
        Toast.makeText(
            requireContext(),
            LanguageUtil.getLanguageString("app_v2_2.image_selected"),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Same display path as a gallery pick; only the toast text differs.
     */
    override fun onCameraImageCaptured(imageUri: Uri) {
        // 处理相机拍摄的图片
        Glide.with(this)
            .load(imageUri)
            .into(imageView)
        
        Toast.makeText(
            requireContext(),
            LanguageUtil.getLanguageString("app_v2_2.photo_captured"),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * A cancel keeps whatever image is already shown and shows no message.
     */
    override fun onSelectCanceled() {
        // 用户取消了选择
    }
}
