/*
 * Yes/no confirmation dialog that passes the user's choice to the BtnCallback given at
 * construction. initView registers this fragment as click listener on both buttons, takes the
 * title and message from LanguageUtil keys, and sizes the window with fractional width and height.
 * onClick dismisses first and then calls onLeftBtnClick for the no button or onRightBtnClick for
 * the yes button.
 */
package com.cyvizo.xcs.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.base.BaseViewModel
import com.cyvizo.xcs.databinding.DialogCancelTransmitBinding
import com.cyvizo.xcs.util.LanguageUtil

class CancelTransmitDialog(val callback: BtnCallback) : BaseDialogFragment<DialogCancelTransmitBinding, BaseViewModel>(), View.OnClickListener {


    /**
     * Scoped to this fragment; the dialog keeps no state of its own in it.
     */
    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }


    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogCancelTransmitBinding {
        var binding = DialogCancelTransmitBinding.inflate(inflater, container, false)
        return binding
    }

    override fun initView() {
        getViewBinding().btNo.setOnClickListener(this)
        getViewBinding().btYes.setOnClickListener(this)
        getViewBinding().tvTitle.text = LanguageUtil.getLanguageString("app_v2_2.tips")
        getViewBinding().cancelConfirmContent.text = LanguageUtil.getLanguageString("app_v2_2.want_cancel_picture")
        // Fractions passed to the base dialog's sizing helpers, not fixed pixel sizes.
        setWidthDensity(0.8f)
        setHeightDensity(0.2f)
    }

    override fun bindObserver() {
    }

    override fun initData() {
    }

    /**
     * Clicks from any view id other than these two are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bt_no -> {
                dismiss()
                callback.onLeftBtnClick()
            }
            R.id.bt_yes -> {
                dismiss()
                callback.onRightBtnClick()
            }
        }
    }
}
