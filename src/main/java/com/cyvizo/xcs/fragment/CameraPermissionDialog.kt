/*
 * Shows a centered dialog saying camera permission is missing, with localized title and button
 * texts; cancel dismisses it, and the settings button opens this app's system details page and
 * then dismisses. onCreateDialog builds and wires the content, and onStart sizes the window once
 * it is showing.
 */
package com.cyvizo.xcs.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.LanguageUtil

class CameraPermissionDialog
    : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.setContentView(R.layout.dialog_permision)
        dialog.setCanceledOnTouchOutside(true)

        // A transparent window background leaves only the layout's own background visible behind
        // the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Each view lookup is nullable and wrapped in let, so a view absent from the layout is
        // skipped instead of crashing.
        dialog.findViewById<TextView?>(R.id.tv_title)?.let { titleTextView ->
            titleTextView.text = LanguageUtil.getLanguageString("c10s_v2_1.camera_permission_not")
        }

        dialog.findViewById<TextView?>(R.id.cancel)?.let { cancelButton ->
            cancelButton.text = LanguageUtil.getLanguageString("c10s_v2_1.cancel_2")
            cancelButton.setOnClickListener {
                dismiss()
            }
        }

        dialog.findViewById<TextView?>(R.id.go_to_settings)?.let { settingsButton ->
            settingsButton.text = LanguageUtil.getLanguageString("c10s_v2_1.go_to_settings")
            settingsButton.setOnClickListener {
                // openAppSettings catches its own errors, so dismiss still runs even if the
                // settings screen can't open.
                openAppSettings()
                dismiss()
            }
        }

        return dialog
    }

    // Runs on every start of the dialog; e.g. on a screen 1080 pixels wide the window becomes 540
    // pixels wide and as tall as its content.
    override fun onStart() {
        super.onStart()
        // 设置Dialog的宽度为屏幕宽度的50%
        dialog?.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.5).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setGravity(Gravity.CENTER)
    }


    private fun openAppSettings() {
        try {
            // The package URI points the details screen at this app, where the user can grant the
            // permission; any exception, such as no activity handling the intent, is logged rather
            // than thrown.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.parse("package:${requireContext().packageName}")
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("openAppSettings Error", "Error opening app settings", e)
        }
    }
}
