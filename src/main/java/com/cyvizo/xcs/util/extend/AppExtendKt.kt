/*
 * Screen-size lookups, top toasts and a divide-by-ten helper as extension functions. The size
 * helpers accept only a ComponentActivity and read window metrics on API 30+ or display metrics
 * below that. showTopToast renders one inflated layout in two ways: the loading type becomes a
 * blocking overlay in the page that stays until the returned CustomToast is dismissed, while every
 * other type becomes a system Toast that is cancelled on a timer.
 */
package com.cyvizo.xcs.util.extend

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import com.cyvizo.xcs.AppApplication
import com.cyvizo.xcs.R
import java.math.BigDecimal
import java.math.RoundingMode

fun Context.getScreenSize(): Rect {
    // Any context that is not a ComponentActivity, such as the application context, yields an
    // empty rect.
    val act = this as? ComponentActivity ?: return Rect(0, 0, 0, 0)
    val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics =
            act.windowManager.currentWindowMetrics
        val windowInsets = metrics.windowInsets
        windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars()
        )
        // These bounds are those of the whole current window, with system bars included.
        metrics.bounds
    } else {
        val dm = DisplayMetrics()
        act.windowManager.defaultDisplay.getMetrics(dm)
        Rect(
            0, 0, dm.widthPixels, dm.heightPixels
        )
    }
    return bounds
}

fun Context.getScreenWidthAndHeight(): Pair<Int, Int>? {
    // Returns null rather than a zero size for contexts that are not a ComponentActivity.
    val act = this as? ComponentActivity ?: return null
    val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics =
            act.windowManager.currentWindowMetrics
        val windowInsets = metrics.windowInsets
        windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars()
        )
        // Width and height come from edge differences, so bounds (0, 0, 1080, 2400) give (1080,
        // 2400).
        Pair(
            metrics.bounds.right - metrics.bounds.left,
            metrics.bounds.bottom - metrics.bounds.top,
        )

    } else {
        val dm = DisplayMetrics()
        act.windowManager.defaultDisplay.getMetrics(dm)
        Pair(
            dm.widthPixels, dm.heightPixels
        )
    }
    return bounds
}

fun Activity.showTopToast(
    @StringRes resId: Int,
    type: ToastType = ToastType.TYPE_SUCCESS,
    durationTime: Long = 3000
): CustomToast? {
    // A resId of -1 means no text: the empty string hides the text view, leaving only the icon.
    if (resId == -1) {
        return showTopToast("", type, durationTime)
    }
    return showTopToast(this.resources.getString(resId), type, durationTime)
}

fun Activity.showTopToast(
    content: String,
    type: ToastType = ToastType.TYPE_SUCCESS,
    durationTime: Long = 3000
): CustomToast? {
    val loadingView = View.inflate(this, R.layout.layout_loading_toast, null)
    val tvContent = loadingView.findViewById<TextView>(R.id.tv_content)
    tvContent.text = content
    tvContent.visibility = if (!TextUtils.isEmpty(content)) View.VISIBLE else View.GONE
    val icon = loadingView.findViewById<ImageView>(R.id.iv_loading)
    val parent = this.findViewById<FrameLayout>(android.R.id.content)
    var animator: ObjectAnimator? = null
    // Any type other than loading, error or info, including the default, gets the success icon.
    val retToast = if (type == ToastType.TYPE_LOADING) {
        icon.setImageResource(R.mipmap.icon_loading)
        // This gives one full turn every 1500 ms at constant speed, repeating until
        // CustomToast.dismiss cancels it.
        animator = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f)
        animator.duration = 1500
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.start()
        CustomToast(loadingView, animator)
    } else if (type == ToastType.TYPE_ERROR) {
        icon.setImageResource(R.mipmap.icon_msg_error)
        CustomToast(loadingView, null)
    } else if (type == ToastType.TYPE_INFO) {
        icon.setImageResource(R.mipmap.icon_info)
        CustomToast(loadingView, null)
    } else {
        icon.setImageResource(R.mipmap.icon_msg_success)
        CustomToast(loadingView, null)
    }
    if (type == ToastType.TYPE_LOADING) {
        // 加载中的提示盖在页面上并拦截点击
        loadingView.setOnClickListener {  }
        // The full-size overlay, with its empty click listener, takes touches meant for the page
        // below until dismissed.
        parent.addView(
            loadingView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    } else {
        // Non-loading types are not added to the page. They are shown as a top-gravity system
        // Toast with LENGTH_LONG, cancelled once durationTime has passed.
        val toast = Toast(AppApplication.context)
        toast.duration = Toast.LENGTH_LONG
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.view = loadingView
        toast.show()
        Handler(Looper.getMainLooper()).postDelayed({ toast.cancel() }, durationTime)
    }

    // Every branch builds a CustomToast, so the result is never null.
    return retToast
}

fun Int.divide10(): Double {
    return try {
        val bigDecimal = BigDecimal(this.toString())
        // Dividing an Int by 10 is always exact at one decimal, so HALF_UP never rounds: 125 gives
        // 12.50, then 12.5, and -7 gives -0.7.
        val divide = bigDecimal.divide(BigDecimal("10"), 2, RoundingMode.HALF_UP)
        return divide.toString().toDouble()
    } catch (e: Throwable) {
        // On any failure the value comes back undivided.
        this.toDouble()
    }
}
