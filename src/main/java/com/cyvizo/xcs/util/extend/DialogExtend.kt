/*
 * Builds and shows custom-layout AlertDialogs from a Context that must be a ComponentActivity: a
 * one-button notice, a confirm/cancel pair, a text-input prompt, and a calibration notice with no
 * buttons. Each function inflates its own layout and fills blank texts either with LanguageUtil
 * strings or with the layout's defaults. Buttons run the caller's callback and then dismiss the
 * dialog. Only after show() is the window widened to the screen width less a fixed margin.
 */
package com.cyvizo.xcs.util.extend

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.LanguageUtil

/**
 * 展示通用提示弹窗
 */
fun Context.showCommonDialogV1(
    message: String = "",
    title: String = "",
    confirmText: String = "",
    cancelAble: Boolean = false,
    confirm: () -> Unit
) {
    // The builder is created before the type check. For any Context that is not a
    // ComponentActivity, the function returns without showing anything, because layoutInflater
    // below comes from the activity.
    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    if (this !is ComponentActivity) {
        return
    }
    val inflater = this.layoutInflater
    val dialogView = inflater.inflate(R.layout.layout_custom_dialog, null)
    builder.setView(dialogView)
    val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
    val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
    val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)
    // An empty message falls back to a LanguageUtil string, while a blank confirmText or title
    // keeps whatever text the layout defines.
    if (!TextUtils.isEmpty(message)) {
        tvContent.text = message
    } else {
        tvContent.text = LanguageUtil.getLanguageString("app_v2_2.measure_distance_tap")
    }
    if (!TextUtils.isEmpty(confirmText)) {
        tvConfirm.text = confirmText
    }
    if (!TextUtils.isEmpty(title)) {
        tvTitle.text = title
    }
    val dialog = builder.create()
    // Clears the window's own background so that only the inflated layout's drawing is visible
    // around the content.
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    // With cancelAble false, back presses and outside touches do not close the dialog, so the
    // confirm button is the only way out.
    dialog.setCancelable(cancelAble)
    // Runs the caller's action first and only then dismisses the dialog.
    tvConfirm.setOnClickListener {
        confirm()
        dialog.dismiss()
    }
    // Sizing happens after show(): the live window's attributes are copied, their width and height
    // are overwritten, and the result is written back.
    dialog.show()
    val layoutParams: WindowManager.LayoutParams =
        WindowManager.LayoutParams().apply {
            copyFrom(
                dialog.window?.attributes
            )
        }
    // Width is the screen x size minus the dp_64 margin. For example, a 1080 px screen with a 168
    // px margin gives 912 px.
    layoutParams.width =
        ((DeviceManager.getSmartScreenSize()?.x ?: 0) - this.resources.getDimension(R.dimen.dp_64))
            .toInt()
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog.window?.attributes = layoutParams
}

/**
 * 确认弹窗
 */
fun Context.showConfirmDialog(
    message: String = "",
    title: String = "",
    confirmText: String = "",
    cancelText: String = "",
    cancelAble: Boolean = false,
    cancel: () -> Unit = {},
    confirm: () -> Unit
) {
    // Same early return for non-activity contexts as in showCommonDialogV1.
    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    if (this !is ComponentActivity) {
        return
    }
    val inflater = this.layoutInflater
    val dialogView = inflater.inflate(R.layout.layout_custom_dialog_confirm, null)
    builder.setView(dialogView)
    val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
    val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
    val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
    val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)
    if (!TextUtils.isEmpty(message)) {
        tvContent.text = message
    } else {
        tvContent.text = LanguageUtil.getLanguageString("app_v2_2.measure_distance_tap")
    }
    // Unlike showCommonDialogV1, a blank confirmText here also gets a LanguageUtil default; a
    // blank cancelText keeps the layout's text.
    if (!TextUtils.isEmpty(confirmText)) {
        tvConfirm.text = confirmText
    } else {
        tvConfirm.text = LanguageUtil.getLanguageString("app_v2_2.calibrate_again")
    }
    if (!TextUtils.isEmpty(cancelText)) {
        tvCancel.text = cancelText
    }
    if (!TextUtils.isEmpty(title)) {
        tvTitle.text = title
    }
    val dialog = builder.create()
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.setCancelable(cancelAble)
    tvConfirm.setOnClickListener {
        confirm()
        dialog.dismiss()
    }
    // Runs cancel, which does nothing by default, and then dismisses. A back press with cancelAble
    // true closes the dialog without calling cancel.
    tvCancel.setOnClickListener {
        cancel()
        dialog.dismiss()
    }
    dialog.show()
    val layoutParams: WindowManager.LayoutParams =
        WindowManager.LayoutParams().apply {
            copyFrom(
                dialog.window?.attributes
            )
        }
    // Same screen-width-minus-margin sizing as in showCommonDialogV1.
    layoutParams.width =
        ((DeviceManager.getSmartScreenSize()?.x ?: 0) - this.resources.getDimension(R.dimen.dp_64))
            .toInt()
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog.window?.attributes = layoutParams
}


/**
 * 输入弹窗
 */
fun Context.showInputDialog(
    title: String = "",
    confirmText: String = "",
    cancelText: String = "",
    cancelAble: Boolean = false,
    cancel: () -> Unit = {},
    confirm: (value: String) -> Unit
) {
    // There is no message parameter; the EditText takes the place of the content text.
    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    if (this !is ComponentActivity) {
        return
    }
    val inflater = this.layoutInflater
    val dialogView = inflater.inflate(R.layout.layout_custom_dialog_input, null)
    builder.setView(dialogView)
    val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
    val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
    val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
    val edContent = dialogView.findViewById<EditText>(R.id.ed_content)
    if (!TextUtils.isEmpty(confirmText)) {
        tvConfirm.text = confirmText
    } else {
        tvConfirm.text = LanguageUtil.getLanguageString("app_v2_2.calibrate_again")
    }
    if (!TextUtils.isEmpty(cancelText)) {
        tvCancel.text = cancelText
    }
    if (!TextUtils.isEmpty(title)) {
        tvTitle.text = title
    }
    val dialog = builder.create()
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.setCancelable(cancelAble)
    tvConfirm.setOnClickListener {
        // The text is trimmed, so whitespace-only input counts as empty: an info toast is shown
        // and the dialog stays open without calling confirm.
        val content = edContent.text.toString().trim()
        if (TextUtils.isEmpty(content)) {
            showTopToast("请输入内容", ToastType.TYPE_INFO)
            return@setOnClickListener
        }
        // confirm receives the trimmed string, never an empty one.
        confirm(content)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        cancel()
        dialog.dismiss()
    }
    dialog.show()
    val layoutParams: WindowManager.LayoutParams =
        WindowManager.LayoutParams().apply {
            copyFrom(
                dialog.window?.attributes
            )
        }
    // Width here comes from getScreenSize().right rather than from DeviceManager, with the same
    // dp_64 margin subtracted.
    layoutParams.width =
        (this.getScreenSize().right - this.resources.getDimension(R.dimen.dp_64))
            .toInt()
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog.window?.attributes = layoutParams
}

/**
 *  校准弹窗
 */
fun Context.showCalibrateDialog(
    message: String = "",
    cancelAble: Boolean = false
): AlertDialog? {
    // Returns null without showing a dialog when not called on a ComponentActivity.
    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    if (this !is ComponentActivity) {
        return null
    }
    val inflater = this.layoutInflater
    val dialogView = inflater.inflate(R.layout.layout_custom_dialog_calibrate, null)
    builder.setView(dialogView)
    val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)
    if (!TextUtils.isEmpty(message)) {
        tvContent.text = message
    } else {
        tvContent.text = LanguageUtil.getLanguageString("app_v2_2.takes_30s_60s")
    }
    // No buttons are wired, so with cancelAble false the dialog stays up until the caller
    // dismisses the returned instance.
    val dialog = builder.create()
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.setCancelable(cancelAble)
    dialog.show()
    val layoutParams: WindowManager.LayoutParams =
        WindowManager.LayoutParams().apply {
            copyFrom(
                dialog.window?.attributes
            )
        }
    layoutParams.width =
        (getScreenSize().right - this.resources.getDimension(R.dimen.dp_64))
            .toInt()
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog.window?.attributes = layoutParams
    // The shown dialog is returned so that the caller can dismiss it later.
    return dialog
}
