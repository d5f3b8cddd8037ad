/*
 * Declares an empty view model type that inherits everything from BaseViewModel.
 */
package com.cyvizo.xcs.camera.vm

import com.cyvizo.xcs.base.BaseViewModel

class PicTransmitVM : BaseViewModel()
