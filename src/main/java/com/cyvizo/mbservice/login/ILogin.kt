/*
 * Provider login contract: register callbacks first, then start; the failure callback defaults to
 * a no-op.
 */
package com.cyvizo.mbservice.login

import androidx.appcompat.app.AppCompatActivity

interface ILogin {
    fun registerLoginEvent(onLoginSuccess: (SuccessResult) -> Unit, onLoginFail: (ErrorResult) -> Unit = {})
    fun startLogin(activity: AppCompatActivity)
}
