package com.cyvizo.xcs.camera

import android.animation.ObjectAnimator
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.camera.vm.PicTransmitVM
import com.cyvizo.xcs.data.UploadPicData
import com.cyvizo.xcs.databinding.LayoutLoadingToastBinding
import com.cyvizo.xcs.dialog.BtnCallback
import com.cyvizo.xcs.dialog.CancelTransmitDialog
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.SPUtil
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Sends the corrected photo to the computer whose QR code was scanned, behind a spinning loading
 * dialog. The photo is posted as form data (file, id, sn) to baseUrl + url with the QR code's user
 * token; the server answers JSON whose code is 0 on success. The call gives up after the timeout
 * kept under [TIMEOUT_KEY] (30 s unless set on the debug page).
 *
 * The outcome goes to the listener set with [setOnResultListener]; without one (reached through
 * navigation) it is handed to the previous page under "qr_result" and this page is popped.
 */
class PicTransmitFragment : BaseDialogFragment<LayoutLoadingToastBinding, PicTransmitVM>() {

    private var onResultListener: ((Boolean) -> Unit)? = null
    private var loadingAnimator: ObjectAnimator? = null
    private var uploadCall: Call? = null
    private var finished = false

    fun setOnResultListener(listener: (Boolean) -> Unit) {
        onResultListener = listener
    }

    override fun getViewModel(): PicTransmitVM {
        return ViewModelProvider(this).get(PicTransmitVM::class.java)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): LayoutLoadingToastBinding {
        return LayoutLoadingToastBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        getViewBinding().tvContent.text = LanguageUtil.getLanguageString("app_v2_2.sending")
        getViewBinding().ivLoading.setImageResource(R.mipmap.icon_loading)
        loadingAnimator = ObjectAnimator.ofFloat(getViewBinding().ivLoading, "rotation", 0f, 360f).apply {
            duration = 1500
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
        // Shown as a dialog the window takes the back key; it asks before giving up the upload.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) askCancel()
                true
            } else {
                false
            }
        }
    }

    override fun bindObserver() {
    }

    override fun initData() {
        val uploadPicData = PicTransmitFragmentArgs.fromBundle(requireArguments()).uploadPicData
        val timeoutSeconds = SPUtil.getInstance(requireContext()).getInt(TIMEOUT_KEY, 30)
        viewLifecycleOwner.lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) { upload(uploadPicData, timeoutSeconds) }
            finishWith(success)
        }
    }

    override fun onStart() {
        super.onStart()
        showing = true
    }

    override fun onDestroyView() {
        showing = false
        loadingAnimator?.cancel()
        uploadCall?.cancel()
        super.onDestroyView()
    }

    private fun upload(data: UploadPicData, timeoutSeconds: Int): Boolean {
        val file = File(data.file)
        if (!file.exists()) return false
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("id", data.id)
            .addFormDataPart("sn", data.sn)
            .addFormDataPart("file", file.name, file.asRequestBody("image/jpeg".toMediaType()))
            .build()
        val request = Request.Builder()
            .url(data.baseUrl + data.url)
            .header("utoken", data.uToken)
            .post(body)
            .build()
        val client = OkHttpClient.Builder()
            .callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .build()
        val call = client.newCall(request)
        uploadCall = call
        // A timeout, a cancel, a non-2xx answer or a body that is not the expected JSON all count
        // as a failed send.
        return try {
            call.execute().use { response ->
                response.isSuccessful &&
                        JSONObject(response.body?.string().orEmpty()).optInt("code", -1) == 0
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun askCancel() {
        CancelTransmitDialog(object : BtnCallback {
            override fun onLeftBtnClick() {
                // No: keep sending.
            }

            override fun onRightBtnClick() {
                uploadCall?.cancel()
                finishWith(false)
            }
        }).show(childFragmentManager, "cancelTransmitDialog")
    }

    /**
     * Reports the outcome once; a cancel racing the upload's own end is dropped.
     */
    private fun finishWith(success: Boolean) {
        if (finished || view == null) return
        finished = true
        val listener = onResultListener
        if (listener != null) {
            dismissAllowingStateLoss()
            listener(success)
        } else {
            findNavController().apply {
                previousBackStackEntry?.savedStateHandle?.set(
                    "qr_result",
                    if (success) QrCodeScanFragment.QR_SCAN_SUCCESS else QrCodeScanFragment.QR_SCAN_FAIL
                )
                popBackStack()
            }
        }
    }

    companion object {
        /** Seconds before the send gives up; the debug page edits it. */
        private const val TIMEOUT_KEY = "PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME"

        private var showing = false

        /** True while a send is on screen; the camera activity ignores back then. */
        fun isShowing(): Boolean = showing
    }
}
