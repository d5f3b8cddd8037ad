/*
 * Base fragment that ties a view binding and a view model to the fragment lifecycle. onCreate
 * fetches the view model, onCreateView inflates the binding and returns its root, and
 * onViewCreated runs the subclass hooks. mBinding is only set in onCreateView, so reading it
 * earlier throws.
 */
package com.cyvizo.xcs.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<VB : ViewBinding, VM : ViewModel> :
    Fragment() {
    protected lateinit var mBinding: VB
    private lateinit var viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = getViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = getViewBinding(inflater, container)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views are set up before observers are bound, and observers before data loads, so early
        // emissions find the views ready.
        initView()
        bindObserver()
        initData()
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
