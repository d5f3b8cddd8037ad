/*
 * Shows a photo after a correction pass and lets the user either insert the result into the canvas
 * or send it to a computer through a QR code flow. On view creation it subscribes to the
 * "qr_result" key that later pages write back, wires the listeners, and then either reuses an
 * existing correction buffer file or runs CorrectHelper.doExecuteCorrect. When that run completes,
 * the buffer file is written and the screen is updated. Shared state lives in CorrectHelper (the
 * current result, the buffer path and the stored QR info) and in the static
 * QrCodeScanFragment.QRCodeInfo, which handlerQRResult reads and clears in both branches. Most UI
 * updates after correction are posted to a view so they run on the main thread once layout exists.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvizo.xcs.R
import com.cyvizo.xcs.camera.helper.CorrectPhotoHelper
import com.cyvizo.xcs.databinding.FragmentCorrectPhotoBinding
import com.cyvizo.xcs.events.EventNames
import com.cyvizo.xcs.events.PhotoAlignment
import com.cyvizo.xcs.events.PhotoAlignmentEnum
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.util.ImageUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.NetworkUtils
import com.cyvizo.xcs.util.extend.CustomToast
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

class CorrectPhotoFragment : Fragment() {
    val TAG = CorrectPhotoFragment::class.java.simpleName

    private var _mRootBinding : FragmentCorrectPhotoBinding? = null
    /**
     * Non-null access to the binding; it throws if used before onCreateView has inflated it.
     */
    private val mBinding get() = _mRootBinding!!
    private val args by navArgs<CorrectPhotoFragmentArgs>()

    private var callback: OnBackPressedCallback? = null

    private var failDialogFragment: FailDialogFragment? = null

    /**
     * Loading toast for recognition. It stays null when the cached buffer path skips recognition,
     * so every dismiss goes through a safe call.
     */
    private var showTopToast: CustomToast? = null

    /**
     * Created lazily on first use, which is the appendTextViewImage call at the end of
     * initListener.
     */
    private val correctPhotoRvHelper by lazy {
        CorrectPhotoHelper()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        _mRootBinding = FragmentCorrectPhotoBinding.inflate(inflater, container, false)
        mBinding.toolbarTitle.text = LanguageUtil.getLanguageString("app_v2_2.shoot_background")
        mBinding.btnInsertCanvas.text = LanguageUtil.getLanguageString("app_v2_2.insert_into_canvas")
        mBinding.btnScanQr.text = LanguageUtil.getLanguageString("app_v2_2.send_to_computer")
        mBinding.changeToComputer.text =
            LanguageUtil.getLanguageString("app_v2_2.change_computer")
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(mBinding.toolbar)
        // Order matters: handlerPageBackData calls requireView(), so it can only run once the view
        // exists, which is here rather than in onCreateView.
        handlerPageBackData()
        initListener()
        handlerCorrectAndRecognize()
    }

    private fun showRecognizeToast(){
        showTopToast = requireActivity().showTopToast(
            LanguageUtil.getLanguageString("app_v2_2.recognizing"),
            ToastType.TYPE_LOADING
        )
    }

    private fun handlerCorrectAndRecognize() {
        // Shortcut: if a previous correction succeeded and its buffer file is still on disk,
        // correction is not run again and only the result UI is rendered. Otherwise a loading
        // toast is shown and correction starts.
        if(CorrectHelper.isSuccessCorrect()){
            val file = File(CorrectHelper.correctBufferFilePath())
            if(file.exists()){
                // correctBuffer 文件已经存在
                handlerUIResult()
                return
            }
        }
        showRecognizeToast()
        // The first callback receives a preview bitmap or null; null falls back to loading the
        // original photo through Glide. The second callback's success flag only picks the
        // analytics value. The UI decision is made from CorrectHelper.currentCorrectResult
        // instead.
        CorrectHelper.doExecuteCorrect(
            lifecycleScope,
            args.photoPath,
            true,
            {
                if (it == null) {
                    loadImage(args.photoPath)
                } else {
                    mBinding.photoView.setImageBitmap(it)
                }
            }, { result, bitmap ->
                if (result) {
                    SensorsTrack.instance.send(
                        EventNames.photoAlignment.value,
                        PhotoAlignment(PhotoAlignmentEnum.materialIdentify.value, "success")
                    )
                } else {
                    SensorsTrack.instance.send(
                        EventNames.photoAlignment.value,
                        PhotoAlignment(PhotoAlignmentEnum.materialIdentify.value, "fail")
                    )
                }
                handlerResultAfterCorrect()
            }
        )
    }

    private fun handlerResultAfterCorrect() {
        // Nothing happens when no result has been stored.
        val correctInfo = CorrectHelper.currentCorrectResult ?: return
        if (correctInfo.resultFlag) {
            // Writing the buffer file here is what lets a later visit take the early return in
            // handlerCorrectAndRecognize.
            ImageUtil.compressBitmapToFile(
                correctInfo.bitmapForDDevice,
                File(CorrectHelper.correctBufferFilePath())
            )
            handlerUIResult()
        } else {
            showFailDialog()
            showCorrectPhoto()
            showTopToast?.dismiss()
            // On failure the more button is hidden, so the popup that opens the scanner cannot be
            // reached.
            mBinding.ivMore.visibility = View.GONE
        }
    }

    // 处理从qr_scan页面返回的数据
    private fun handlerPageBackData(){
        // Observes "qr_result" on this page's own back stack entry, which pages pushed on top
        // write into. "QR_SCAN_SUCCESS" counts as success, any other non-null string counts as
        // failure, and null is ignored. The observer is tied to the view lifecycle.
        Navigation.findNavController(requireView()).currentBackStackEntry?.savedStateHandle?.getLiveData<String>("qr_result")?.observe(viewLifecycleOwner, Observer {
            if( it != null){
                handlerQRResult(it  == "QR_SCAN_SUCCESS")
            }
        })
    }

    private fun initListener() {
        if (activity != null) {
            // Disabling itself on the first press keeps a quick double back from popping twice.
            // Before popping, "qr_result" on the entry below is set to null, so an observer there
            // gets null rather than a leftover value.
            callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isEnabled) {
                        // 避免本指令触发两次
                        callback?.isEnabled = false
                        if (activity != null) {
                            val navController = Navigation.findNavController(requireView())
                            navController.previousBackStackEntry?.savedStateHandle?.set<String>("qr_result", null)
                            navController.popBackStack()
                        }
                    }
                }
            }
            callback?.let { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
        }
        // Toolbar navigation goes through backToLastPage, which also dismisses a visible fail
        // dialog. System back uses the callback above instead.
        mBinding.toolbar.setNavigationOnClickListener {
            backToLastPage()
        }
        mBinding.btnScanQr.setOnClickListener {

            // The network check comes first, so the "sendToComputer" event is only sent when a
            // connection exists.
            if (!NetworkUtils.isNetworkConnected(activity)) {
                requireActivity().showTopToast(LanguageUtil.getLanguageString("app_v2_2.please_check_network"), ToastType.TYPE_INFO)
                return@setOnClickListener
            }
            SensorsTrack.instance.send(EventNames.photoAlignment.value, PhotoAlignment(PhotoAlignmentEnum.sendToComputer.value, "success"))
            // Without stored QR info the scanner opens with showInfo set to false.
            if(!CorrectHelper.hasLocalQrCodeInfo()){
                // 本地不存在记录的二维码, 需要重新扫码
                val navController =
                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                val action =
                    CorrectPhotoFragmentDirections.actionCorrectPhotoFragmentToQrCodeScanFragmentPage().apply {
                        showInfo = false
                    }
                navController.navigate(action)
            }else{
                // 存在本地记录的二维码信息就检测接口是否还可用
                QrCodeCheckHelper.checkQrCodeInfo(
                    requireActivity(),
                    CorrectHelper.getLocalQrCodeInfo() ?: "",
                    {
                        handlerQRResult(false)
                    },
                    {
                        // The send page hands its outcome back under "qr_result".
                        Navigation.findNavController(requireActivity(), R.id.fragment_container)
                            .navigate(CorrectPhotoFragmentDirections.actionCorrectPhotoFragmentToPicTransmitFragment(it))
                    },
                    {
                    }
                )
            }
        }
        mBinding.btnInsertCanvas.setOnClickListener {
            insertIntoCanvas()
        }

        // The more button shows an overlay. Tapping llPop closes it and opens the scanner with
        // default arguments, while tapping the backdrop only closes it.
        mBinding.ivMore.setOnClickListener {
            mBinding.bgPop.visibility = View.VISIBLE
        }

        mBinding.llPop.setOnClickListener {
            mBinding.bgPop.visibility = View.GONE
            if (NetworkUtils.isNetworkConnected(activity)) {
                val navController =
                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                val action =
                    CorrectPhotoFragmentDirections.actionCorrectPhotoFragmentToQrCodeScanFragmentPage()
                navController.navigate(action)
            } else {
                requireActivity().showTopToast(LanguageUtil.getLanguageString("app_v2_2.please_check_network"), ToastType.TYPE_INFO)
            }
        }
        mBinding.bgPop.setOnClickListener {
            it.visibility = View.GONE
        }
        // The helper adds an image to the bottom measurement tips text.
        correctPhotoRvHelper.appendTextViewImage(mBinding.tvMeasureBottomTips)
    }

    // 处理二维码返回
    internal fun handlerQRResult(success: Boolean) {
        if(success){
            // 发送成功
            requireActivity().showTopToast(LanguageUtil.getLanguageString("app_v2_2.sending_succeeded"), ToastType.TYPE_SUCCESS)
            // The scanned info is saved as the local record on success, and then the static copy
            // is cleared.
            CorrectHelper.saveLocalQrCodeInfo(QrCodeScanFragment.QRCodeInfo)

            QrCodeScanFragment.QRCodeInfo = ""
        }else{
            // 发送失败
            requireActivity().showTopToast(LanguageUtil.getLanguageString("app_v2_2.sending_failed"), ToastType.TYPE_ERROR)
            try {
                // On failure the scanned info is parsed as JSON. If its "sn" equals the local SN,
                // the stored record is cleared so the next send scans again. Invalid JSON or a
                // missing "sn" key throws JSONException, which is caught and ignored. A non-string
                // "sn" becomes null through the as? cast.
                val json = JSONObject((QrCodeScanFragment.QRCodeInfo))
                val codeInfoSn = json.get("sn") as? String
                if(codeInfoSn == CorrectHelper.getLocalSN()){
                    // 当前扫码返回的sn和本地记录的一致, 需要进行清理
                    CorrectHelper.clearLocalQrCodeInfo()
                }
            }catch (e: Throwable){

            }
            QrCodeScanFragment.QRCodeInfo = ""
        }
    }

    private fun insertIntoCanvas() {
        SensorsTrack.instance.send(EventNames.photoAlignment.value, PhotoAlignment(PhotoAlignmentEnum.canvasInsert.value, "success"))
        // Size and buffer are saved before finishing. The host activity receives RESULT_OK with an
        // empty Intent. Nothing happens if the fragment is detached.
        CorrectHelper.saveCorrectSize()
        CorrectHelper.saveCorrectBufferFile()
        Intent().also {
            activity?.apply {
                setResult(Activity.RESULT_OK,it)
                finish()
            }
        }
    }

    private fun backToLastPage() {
        // Dismiss is only called when the dialog is actually showing.
        if(failDialogFragment != null && failDialogFragment!!.isVisible){
            failDialogFragment?.dismiss()
        }
        val navController =
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
        navController.navigateUp()
    }

    private fun showFailDialog() {
        // Posting defers the show until the view's queue runs, and nothing is posted once the view
        // is gone. A single dialog instance is reused across failures.
        this.view?.post {
            if (failDialogFragment == null) {
                failDialogFragment = FailDialogFragment()
            }
            failDialogFragment?.show(childFragmentManager,null)
        }
    }

    private fun hideMaterialUI() {
        mBinding.rv.visibility = View.GONE
        mBinding.tvTipsInfo.visibility = View.GONE
    }

    internal fun showAfterRecognizeView() {
        mBinding.idExceptPhoto.visibility = View.VISIBLE
    }

    internal fun showMaterialRecognizeFail() {
        // Replaces the tips text with the not-recognized message and hides the list.
        Log.e(TAG, "材料识别失败")
        showAfterRecognizeView()
        mBinding.tvTipsInfo.text =
            LanguageUtil.getLanguageString("app_v2_2.material_not_recognized")
        mBinding.rv.visibility = View.GONE
    }

    private fun handlerUIResult() {
        this.view?.post {
            // A suitable device only shows the post-recognition view. Otherwise the measurement
            // tip is set, and the material result decides between the success view and the failure
            // message. When no material check is needed, the material list and tips are hidden.
            if (CorrectHelper.isSuitableDDevice()) {
                showAfterRecognizeView()
            } else {
                mBinding.tvMeasureBottomTips.visibility =
                    if (CorrectHelper.isNeedAutoMeasurement()) View.VISIBLE else View.GONE
                if (CorrectHelper.checkNeedRecognizeMaterial()) {
                    // 需要进行材料识别
                    CorrectHelper.currentCorrectResult?.let {
                        if (it.isRecognizeMaterialSuccess()) {
                            Log.e(TAG, "材料识别成功")
                            lifecycleScope.launch {
                                showAfterRecognizeView()
                            }
                        } else {
                            this@CorrectPhotoFragment.showMaterialRecognizeFail()
                        }
                    }
                } else {
                    showAfterRecognizeView()
                    hideMaterialUI()
                }
            }
            // These run for every branch: the photo and bottom layout, then the measurement tip
            // again, then the loading toast is closed.
            showCorrectPhoto()
            handlerMeasureUI()
            showTopToast?.dismiss()
        }
    }

    private fun handlerMeasureUI() {
        // Example: not a suitable device and auto measurement needed gives VISIBLE. A suitable
        // device gives GONE whatever the measurement flag is.
        mBinding.tvMeasureBottomTips.visibility =
            if (!CorrectHelper.isSuitableDDevice() && CorrectHelper.isNeedAutoMeasurement()) View.VISIBLE else View.GONE
    }

    private fun loadImage(path: String) {
        // Both caches are skipped because the buffer file keeps the same path while its content is
        // rewritten, and a cache keyed by path could return an earlier image.
        Glide.with(this)
            .load(path)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(mBinding.photoView)
    }

    private fun showBottomLayoutByDevice() {
        mBinding.llCorrectType2.visibility = View.VISIBLE
        // On a suitable device the more button, material list, tips, send-to-computer button,
        // measurement tips and popup are all hidden.
        if (!CorrectHelper.isSuitableDDevice()) {
            mBinding.ivMore.visibility = View.VISIBLE
            mBinding.llPop.visibility = View.VISIBLE
        } else {
            mBinding.ivMore.visibility = View.GONE
            mBinding.rv.visibility = View.GONE
            mBinding.tvTipsInfo.visibility = View.GONE
            mBinding.btnScanQr.visibility = View.GONE
            mBinding.tvMeasureBottomTips.visibility = View.GONE
            mBinding.llPop.visibility = View.GONE
        }
    }

    private fun showCorrectPhoto() {
        // Only a successful result is drawn. A null bitmap falls back to reading the buffer file,
        // and the bottom layout appears only in this success case.
        mBinding.photoView.post {
            CorrectHelper.currentCorrectResult?.let {
                if (it.resultFlag) {
                    if (it.bitmapForDDevice == null) {
                        loadImage(CorrectHelper.correctBufferFilePath())
                    } else {
                        mBinding.photoView.setImageBitmap(it.bitmapForDDevice)
                    }
                    showBottomLayoutByDevice()
                }
            }
        }

    }

}
