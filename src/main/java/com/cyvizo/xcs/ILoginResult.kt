/*
 * Callback pair for a login attempt: one method receives the success result, the other the error
 * result.
 */
package com.cyvizo.xcs

import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.SuccessResult

interface ILoginResult {
    fun loginSuccess(successResult: SuccessResult)
    fun loginError(errorResult: ErrorResult)
}
