/*
 * Contract for a login provider: register callbacks against an activity, then start login.
 */
package com.cyvizo.xcs.login

import androidx.appcompat.app.AppCompatActivity

interface ILogin {
    fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit = {}
    )
    fun startLogin(activity: AppCompatActivity)
}
