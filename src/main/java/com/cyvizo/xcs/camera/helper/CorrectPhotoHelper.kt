package com.cyvizo.xcs.camera.helper

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cyvizo.xcs.R

/**
 * View helpers of the corrected-photo page.
 */
class CorrectPhotoHelper {

    /**
     * Ends the text of [textView] with the info icon, sized to the text height, so the tip reads
     * as a hint.
     */
    fun appendTextViewImage(textView: TextView) {
        val icon = ContextCompat.getDrawable(textView.context, R.mipmap.icon_info) ?: return
        val size = textView.textSize.toInt()
        icon.setBounds(0, 0, size, size)
        val text = SpannableStringBuilder(textView.text).append(" ")
        val start = text.length
        // The span replaces one placeholder character.
        text.append("\u00A0")
        text.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = text
    }
}
