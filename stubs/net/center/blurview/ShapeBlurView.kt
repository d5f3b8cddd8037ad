// Stands in for ShapeBlurView of com.github.centerzx:ShapeBlurView, a JitPack-only library that is not served here.
package net.center.blurview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A plain container in place of the library's blurring view: it draws no blur, only what it holds
 * and its background.
 */
class ShapeBlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
