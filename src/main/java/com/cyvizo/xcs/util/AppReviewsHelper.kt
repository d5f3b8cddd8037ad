/*
 * Wraps the Play in-app review API. reviewManager is created lazily from AppApplication.context,
 * and both public methods go through getReviewInfo, which requests a ReviewInfo and passes the
 * finished Task to a callback. If no manager exists, getReviewInfo returns at once and the
 * callbacks of isAllowReviews and showAppReviews are never called.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.cyvizo.xcs.AppApplication

/**
 * 应用评分工具类
 */
object AppReviewsHelper {
    private const val TAG = "AppReviewsHelper"

    private val reviewManager: ReviewManager? by lazy {
        // Stays null when AppApplication.context is null, and because it is lazy that null is kept
        // for the life of the process.
        AppApplication.context?.let { ReviewManagerFactory.create(it) }
    }

    /**
     * 检查是否调评分窗口
     * @param checkResult 调checkResult窗口后执行的函数的会有一个参数，代表返回结果，检查到支持当前参数为true ，否正false
     */
    fun isAllowReviews(checkResult: (Boolean) -> Unit) {
        getReviewInfo {
            // True only when the request succeeded and zzb does not return true; a non-Boolean
            // result counts as false, so it gives true.
            val isGuide = it.isSuccessful && !it.result.invokeZzb()
            checkResult.invoke(isGuide)
        }
    }

    /**
     * 调用评分窗口
     */
    fun showAppReviews(activity: Activity) {
        getReviewInfo {
            // 获取评分信息成功后才拉起评分弹窗
            if (it.isSuccessful) {
                Log.e(TAG, "支持Google评分弹窗")
                // The given activity hosts the review flow.
                val flow = reviewManager?.launchReviewFlow(activity, it.result)
                flow?.addOnCompleteListener { flowTask ->
                    if (flowTask.isSuccessful) {
                        Log.e(TAG, "成功拉起评分弹窗")
                    } else {
                        flowTask.exception?.let { e ->
                            Log.e(TAG, "Failed to launch review flow , err -> ${e.message}")
                        }
                    }
                }
            } else {
                Log.e(TAG, "不支持Google评分弹窗")
            }
        }
    }

    /**
     * 获取评论信息
     */
    private fun getReviewInfo(handle: (Task<ReviewInfo>) -> Unit) {
        val manager = reviewManager ?: return
        val requestReviewFlow = manager.requestReviewFlow() ?: return
        // The handler gets failed tasks too; each caller checks isSuccessful before reading
        // result.
        requestReviewFlow.addOnCompleteListener {
            handle(it)
        }
    }

    /**
     * 反射调用ReviewInfo的zzb方法，结果非Boolean时返回false
     */
    private fun ReviewInfo.invokeZzb(): Boolean {
        val method = ReviewInfo::class.java.getDeclaredMethod("zzb")
        method.isAccessible = true
        return method.invoke(this) as? Boolean ?: false
    }
}
