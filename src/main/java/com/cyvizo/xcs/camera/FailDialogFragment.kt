package com.cyvizo.xcs.camera

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.util.LanguageUtil

/**
 * Tells the user that the photo could not be corrected, with the shooting hint for the current
 * device. Shooting again returns to the camera; cancel just closes it over the uncorrected photo.
 */
class FailDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(LanguageUtil.getLanguageString("app_v2_2.calibration_failed"))
            .setMessage(CorrectHelper.getCameraBottomTipsRes())
            .setPositiveButton(LanguageUtil.getLanguageString("app_v2_2.shoot_again")) { _, _ ->
                // Shown on CorrectPhotoFragment's child manager, so the parent is the photo page.
                parentFragment?.findNavController()?.navigateUp()
            }
            .setNegativeButton(LanguageUtil.getLanguageString("app_v2_2.cancel"), null)
            .create()
    }
}
