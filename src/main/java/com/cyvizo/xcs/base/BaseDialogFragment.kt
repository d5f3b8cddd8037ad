package com.cyvizo.xcs.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding

/**
 * Dialog counterpart of [BaseFragment]: the layout comes from a view binding, and the dialog
 * window is sized as a fraction of the screen or in pixels, set from initView.
 */
abstract class BaseDialogFragment<VB : ViewBinding, VM : ViewModel> : DialogFragment() {
    private lateinit var mBinding: VB
    private lateinit var viewModel: VM

    private var windowWidth = ViewGroup.LayoutParams.WRAP_CONTENT
    private var windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = getViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout draws its own background, so the window gets neither title nor frame.
        dialog?.window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        mBinding = getViewBinding(inflater, container)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        bindObserver()
        initData()
    }

    override fun onStart() {
        super.onStart()
        // Applied once the window exists; the sizes were set in initView.
        dialog?.window?.setLayout(windowWidth, windowHeight)
    }

    /**
     * The binding made in onCreateView; reading it before then throws.
     */
    protected fun getViewBinding(): VB = mBinding

    /**
     * Window width as a fraction of the screen width, e.g. 0.8f.
     */
    protected fun setWidthDensity(density: Float) {
        windowWidth = (resources.displayMetrics.widthPixels * density).toInt()
    }

    /**
     * Window height as a fraction of the screen height, e.g. 0.2f.
     */
    protected fun setHeightDensity(density: Float) {
        windowHeight = (resources.displayMetrics.heightPixels * density).toInt()
    }

    /**
     * Window height in pixels.
     */
    protected fun setHeight(height: Int) {
        windowHeight = height
    }

    protected abstract fun getViewModel(): VM

    protected abstract fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): VB

    protected abstract fun initView()
    protected abstract fun initData()
    protected abstract fun bindObserver()
}
