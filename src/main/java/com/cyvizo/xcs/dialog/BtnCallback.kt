/*
 * Two-button click callback; the shown dialogs call it after dismissing.
 */
package com.cyvizo.xcs.dialog

interface BtnCallback {
    fun onLeftBtnClick()
    fun onRightBtnClick()
}
