/*
 * Instruction dialog that shows three step texts and one button, all taken from LanguageUtil keys.
 * It takes no callback, so pressing the button only dismisses the dialog and reports nothing to
 * the caller. initView registers the fragment as the button's click listener, fills the texts and
 * sizes the window by fractions of the screen. bindObserver and initData are left empty because
 * the dialog loads no data and watches no state.
 */
package com.cyvizo.xcs.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.base.BaseViewModel
import com.cyvizo.xcs.databinding.DialogScanTipBinding
import com.cyvizo.xcs.util.LanguageUtil

class ScanTipDialog : BaseDialogFragment<DialogScanTipBinding, BaseViewModel>(), View.OnClickListener {


    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }


    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogScanTipBinding {
        var binding = DialogScanTipBinding.inflate(inflater, container, false)
        return binding
    }

    override fun initView() {
        getViewBinding().btGotIt.setOnClickListener(this)
        getViewBinding().tvStep1.text = LanguageUtil.getLanguageString("app_v2_2.pc_xcs_click")
        getViewBinding().tvStep2.text = LanguageUtil.getLanguageString("app_v2_2.picture_xcs_computer")
        getViewBinding().tvStep3.text = LanguageUtil.getLanguageString("app_v2_2.instructions_above_experience")
        getViewBinding().btGotIt.text = LanguageUtil.getLanguageString("app_v2_2.got_it_1")
        // Fractional width and height, so the dialog scales with the screen rather than using
        // fixed pixels.
        setWidthDensity(0.829f)
        setHeightDensity(0.72f)
    }

    override fun bindObserver() {
    }

    override fun initData() {
    }

    /**
     * The got-it button is the only view with this listener, so it is the only case handled.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bt_got_it -> {
                dismiss()
            }
        }
    }
}
