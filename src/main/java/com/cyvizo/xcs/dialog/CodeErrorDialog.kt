/*
 * Dialog with a close button and a switch button, reporting which was pressed through the nested
 * CodeErrorBtnCallback. initView registers this fragment as click listener on both buttons and
 * fills the title, tip and switch-button text from LanguageUtil keys. The close button's text is
 * not set here, so it comes from the layout. onClick dismisses before calling onCloseClick or
 * onBtnClick, so the callback runs while the dialog is already closing.
 */
package com.cyvizo.xcs.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.base.BaseViewModel
import com.cyvizo.xcs.databinding.DialogCodeErrorBinding
import com.cyvizo.xcs.util.DensityUtil
import com.cyvizo.xcs.util.LanguageUtil

class CodeErrorDialog(val callback: CodeErrorBtnCallback) : BaseDialogFragment<DialogCodeErrorBinding, BaseViewModel>(), View.OnClickListener {

    /**
     * Names its two actions after the buttons' roles instead of left and right as BtnCallback
     * does.
     */
    interface CodeErrorBtnCallback {
        fun onBtnClick()
        fun onCloseClick()
    }

    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }


    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogCodeErrorBinding {
        val binding = DialogCodeErrorBinding.inflate(inflater, container, false)
        return binding
    }

    override fun initView() {
        getViewBinding().btnCodeCancel.setOnClickListener(this)
        getViewBinding().btnSwitchDevice.setOnClickListener(this)
        getViewBinding().tvTitle.text = LanguageUtil.getLanguageString("app_v2_2.incorrect_qr_code")
        getViewBinding().errorTips.text = LanguageUtil.getLanguageString("app_v2_2.please_switch_device")
        getViewBinding().btnSwitchDevice.text = LanguageUtil.getLanguageString("app_v2_2.go_to_switch")
        setWidthDensity(0.8f)
        // The height is a fixed 231 dp converted to pixels for the current display density, unlike
        // the fractional width.
        setHeight(DensityUtil.dp2px(context, 231f))
    }

    override fun bindObserver() {

    }

    override fun initData() {

    }

    /**
     * Only the two registered buttons reach this method; any other id does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_code_cancel-> {
                dismiss()
                callback.onCloseClick()
            }

            R.id.btn_switch_device-> {
                dismiss()
                callback.onBtnClick()
            }

        }
    }
}
