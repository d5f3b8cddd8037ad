/*
 * Plays back a recorded calibration video whose uri arrives through navigation args, and lets the
 * user replay it, go back to record again, or run calibration on it. On completion, the
 * calibration runs on the IO dispatcher and writes camera intrinsics to a YAML file under a folder
 * named by the activity's snCode. On the first success it also stores the video dimensions. The
 * outcome goes back to the waiting web caller through the NativeRpc.localMapping entry keyed by
 * that snCode, and then the activity finishes. binding may only be used between onCreateView and
 * onDestroyView.
 */
package com.cyvizo.xcs.second_calibrate.video_record.fragment

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.databinding.FragmentVideoViewerBinding
import com.cyvizo.xcs.rpc.NativeRpc
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.extend.showConfirmDialog
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoViewerFragment : Fragment() {

    private var _binding: FragmentVideoViewerBinding? = null
    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView has cleared
     * _binding.
     */
    private val binding get() = _binding!!

    private val args: VideoViewerFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVideoViewerBinding.inflate(inflater, container, false)

        binding.tvRetry.text = LanguageUtil.getLanguageString("app_v2_2.reshoot")
        binding.tvComplete.text = LanguageUtil.getLanguageString("app_v2_2.done")
        binding.tvLoading.text = LanguageUtil.getLanguageString("app_v2_2.takes_30s_60s")

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showVideo()
    }

    override fun onDestroyView() {
        // Dropping the binding releases the view hierarchy; any later binding access, such as a
        // delayed callback, throws.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Returns (width, height) from getRealMetrics, which is the full physical display size
     * including system bars.
     */
    private fun getScreenHeight(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay: Display = wm.defaultDisplay
        val dm = DisplayMetrics()
        defaultDisplay.getRealMetrics(dm)
        return dm.widthPixels to dm.heightPixels
    }

    private fun showVideo() {

        binding.videoView.apply {
            setVideoURI(args.uri)

            requestFocus()

            setOnCompletionListener {
                // After playback ends the play button reappears so the video can be replayed.
                binding.ivPlay.visibility = View.VISIBLE
            }

            start()
        }
        // Playback starts and is then paused after 150 ms, so an early frame stays on screen as a
        // still preview; the catch swallows the NullPointerException raised if the view was
        // destroyed before the callback runs.
        binding.ivPlay.postDelayed({
            try {
                binding.videoView.pause()
            } catch (e: Throwable) {
            }
        }, 150)

        binding.ivPlay.setOnClickListener {
            binding.ivPlay.visibility = View.GONE
            binding.ivCover.visibility = View.GONE
            // Rewinding first makes each tap replay the video from its beginning rather than from
            // where it stopped.
            binding.videoView.seekTo(0)
            binding.videoView.start()
        }

        // An empty listener makes the overlay clickable, so it consumes taps while the calibration
        // cover is showing instead of letting them reach the controls beneath.
        binding.llCover.setOnClickListener {  }

        binding.tvRetry.setOnClickListener {
            lifecycleScope.launch {
                findNavController().navigate(
                    VideoViewerFragmentDirections
                        .actionBackToRecord()
                )
            }
        }

        binding.tvComplete.setOnClickListener {
            doTask()
        }
    }

    /**
     * Shows a blocking cover, runs calibration off the main thread, hides the cover, then reports
     * either failure through a dialog or success straight to the web caller.
     */
    private fun doTask() {
        lifecycleScope.launch {
            binding.videoView.pause()
            binding.llCover.visibility = View.VISIBLE
            binding.blurview.visibility = View.VISIBLE

            // Assigned inside the IO block and read afterwards on the main thread, once
            // withContext has returned.
            var intrinsicFilePath = ""
            var n =  withContext(Dispatchers.IO) {

                // Falls back to an empty snCode when the host is not
                // VideoRecordAndPreviewActivity, which puts the file directly under
                // second_calibrate/intrinsic/.
                val snCode = (requireActivity() as? VideoRecordAndPreviewActivity)?.snCode ?: ""

                // 放在App根目录下的second_calibrate 文件夹下
                val rootPath = FileUtil.getAppRootPth(activity)
                // 在second_calibrate目录下创建内参保存文件夹
                val dir = FileHelper.createDirsByRoot(rootPath, "second_calibrate/intrinsic/$snCode")

                val intrinsicFile = File(dir, "camera_intrinsic.yml")
                if (!intrinsicFile.exists()) {
                    // Created in advance so the calibration call always gets a path to an existing
                    // file.
                    intrinsicFile.createNewFile()
                }
                intrinsicFilePath = intrinsicFile.absolutePath

                Log.e("SecondCalibrate", "二次校准算法开始执行")
                // An empty result or "-1" counts as failure, both here and in the dialog branch
                // below.
                val pointString = OpenCVHelper.calibration(
                    requireContext(),
                    args.uri.path ?: "",
                    intrinsicFilePath
                )

                // 识别成功后保存视频尺寸
                if (!TextUtils.isEmpty(pointString) && pointString != "-1"){
                    try {
                        // The size is saved only when none is stored yet, so the first successful
                        // calibration's dimensions are kept across later runs.
                        val result = CorrectHelper.getSecondCalibrateSize()
                        if (result == null) {
                            val metadataRetriever = MediaMetadataRetriever()
                            metadataRetriever.setDataSource(args.uri.path)
                            // Missing metadata yields 0; a non-numeric value makes toInt throw,
                            // which the catch below absorbs, and the size is then not saved.
                            val w = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                            val h = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                            metadataRetriever.release()
                            CorrectHelper.saveSecondCalibrateSize(w, h)
                            Log.e("SecondCalibrate", "保存视频尺寸:${w} * ${h}")
                        } else {
                            Log.e("SecondCalibrate", "保存视频尺寸: 历史值 -> ${result.first} * ${result.second}")
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }

                return@withContext pointString
            }

            // Runs back on the main thread once the IO block has finished.
            binding.llCover.visibility = View.GONE
            binding.blurview.visibility = View.GONE
            binding.videoView.resume()

            Log.e("SecondCalibrate", "二次校准算法识别完成，结果为：${n}")

            // The focal length current at this moment is what gets reported as lensPosition.
            VideoRecordFragment.currentFocalLength.let {
                if (TextUtils.isEmpty(n) || n == "-1") {
                    // On failure the dialog's confirm sends code 1 and its cancel sends code 2;
                    // both go through returnToWeb.
                    requireActivity().showConfirmDialog(
                        LanguageUtil.getLanguageString("app_v2_2.shoot_video_different"),
                        LanguageUtil.getLanguageString("app_v2_2.calibration_failed"),
                        cancelText = LanguageUtil.getLanguageString("app_v2_2.exit"),
                        confirm = {
                            returnToWeb(
                                mutableMapOf(
                                    "code" to 1
                                )
                            )
                        },
                        cancel = {
                            returnToWeb(
                                mutableMapOf(
                                    "code" to 2// 用户点击退出
                                )
                            )
                        })
                } else {
                    returnToWeb(
                        mutableMapOf(
                            "pointString" to n,
                            "lensPosition" to it,
                            "intrinsicPath" to FilePathHelper.localPathToWebPath(intrinsicFilePath),
                            "code" to 0// 用户点击完成
                        )
                    )
                    // Reset after the success response, so the next session starts at focal length
                    // 1.0f with no pending callers.
                    VideoRecordFragment.currentFocalLength = 1.0f
                    NativeRpc.localMapping.clear()
                }
            }
        }
    }

    /**
     * Sends resultMap only when localMapping holds an entry for the activity's snCode and only
     * then finishes the activity; otherwise nothing is sent and the screen stays open. second!!
     * throws if the entry's second value is null.
     */
    private fun returnToWeb(
        resultMap: Map<String, Any>
    ) {
        (requireActivity() as? VideoRecordAndPreviewActivity)?.let { ac ->
            if (NativeRpc.localMapping.containsKey(ac.snCode)) {
                NativeRpc.localMapping[ac.snCode]?.apply {
                    first?.sendResponse(second!!, resultMap)
                }
                requireActivity().finish()
            }
        }
    }
}
