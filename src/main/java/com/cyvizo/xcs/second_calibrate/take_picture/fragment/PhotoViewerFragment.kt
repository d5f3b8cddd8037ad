/*
 * Shows a captured photo passed in through navigation arguments and lets the user either return to
 * the capture screen or run calibration on it. On "done", a loading toast is shown and a fresh
 * output directory is prepared on the IO dispatcher. OpenCVHelper.calibration then processes the
 * photo into that directory. A result of "-1" opens a dialog offering a retry or closing the
 * activity. Any other result is sent as the response to a pending native request found by the host
 * activity's extId, and afterwards the shared focal length is reset and all pending mappings are
 * cleared.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.databinding.FragmentPhotoViewerBinding
import com.cyvizo.xcs.rpc.NativeRpc
import com.cyvizo.xcs.second_calibrate.take_picture.TakePictureAndPreviewActivity
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showConfirmDialog
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoViewerFragment : Fragment() {

    private var _binding: FragmentPhotoViewerBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private val args: PhotoViewerFragmentArgs by navArgs()

    /**
     * Filled from the navigation argument in onViewCreated and later read by the calibration
     * coroutine.
     */
    var picPath: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPhotoViewerBinding.inflate(inflater, container, false)


        // Both button labels come from localized strings and are set before the view is returned.
        binding.tvComplete.text = LanguageUtil.getLanguageString("app_v2_2.done")

        binding.tvRetry.text = LanguageUtil.getLanguageString("app_v2_2.shoot_again")


        return binding.root
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        picPath = args.photoPath


        Glide.with(this)
            .load(picPath)
            .into(binding.imageView)

        // The toolbar back button and the retry button both navigate to the same capture screen.
        binding.toolbar.setNavigationOnClickListener {
            findNavController().navigate(PhotoViewerFragmentDirections.actionBackToTakePicture())
        }

        binding.tvRetry.setOnClickListener {
            findNavController().navigate(PhotoViewerFragmentDirections.actionBackToTakePicture())
        }

        binding.tvComplete.setOnClickListener {
            // Runs in the fragment's lifecycleScope, so the work is cancelled if the fragment is
            // destroyed.
            lifecycleScope.launch {

                //调用计算
                val toast = requireActivity().showTopToast(LanguageUtil.getLanguageString("app_v2_2.takes_30s_60s"), ToastType.TYPE_LOADING)


                val result = withContext(Dispatchers.IO) {
                    val extDir = File(FileUtil.getAppRootPth(activity), "second_calibrate")
                    if (!extDir.exists()) {
                        extDir.mkdirs()
                    }
                    // The output directory is deleted and recreated, so each calibration writes
                    // into an empty directory with nothing left over from an earlier run.
                    val savePath = File(extDir, "ext_dir")
                    if (savePath.exists()) {
                        FileHelper.deleteDirectory(savePath)
                    }
                    if (!savePath.exists()) {
                        savePath.mkdirs()
                    }

                    OpenCVHelper.calibration(requireContext(), picPath, savePath.absolutePath)

                }


                // The toast may be null, so it is dismissed with a safe call.
                toast?.dismiss()
                // The string "-1" marks failure: cancel finishes the activity and confirm returns
                // to the capture screen.
                if (result == "-1") {
                    //表示失败
                    requireActivity().showConfirmDialog(
                        message = LanguageUtil.getLanguageString("app_v2_2.shoot_video_different"),
                        title = LanguageUtil.getLanguageString("app_v2_2.calibration_failed"),
                        cancel = {
                            requireActivity().finish()

                        },
                        confirm = {
                            findNavController().navigate(PhotoViewerFragmentDirections.actionBackToTakePicture())
                        }
                    )
                } else {
                    // The result is delivered only when the host is TakePictureAndPreviewActivity,
                    // and the activity finishes only if a pending entry exists for its extId.
                    if (requireActivity() is TakePictureAndPreviewActivity) {
                        val requestExId = (requireActivity() as TakePictureAndPreviewActivity).extId
                        if (NativeRpc.localMapping.containsKey(requestExId)) {
                            // The stored pair holds the responder and its request; the response
                            // carries the result string and TakePictureFragment's current focal
                            // length.
                            val set = NativeRpc.localMapping.get(requestExId)
                            set?.first?.sendResponse(set?.second!!,
                                mutableMapOf(
                                    "pointString" to result,
                                    "lensPosition" to TakePictureFragment.currentFocalLength
                                ),
                            )

                            requireActivity().finish()
                        }
                    }
                    // Runs even when no response was sent, and clears every pending mapping, not
                    // only this extId.
                    TakePictureFragment.currentFocalLength = 1.0f
                    NativeRpc.localMapping.clear()
                }


            }


        }
    }

    override fun onDestroyView() {
        // Drops the binding reference before calling super so the destroyed view is not held.
        _binding = null
        super.onDestroyView()
    }


}
