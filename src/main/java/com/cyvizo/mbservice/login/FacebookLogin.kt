/*
 * Connects the Facebook SDK's LoginManager to the ILogin callbacks. registerLoginEvent creates a
 * CallbackManager and registers a callback that turns success into a SuccessResult with the app id
 * and access token. Cancel becomes code 0 and errors become -1 with the exception text. startLogin
 * asks for read permissions, and the result comes back through the host activity, which must
 * forward onActivityResult here.
 */
package com.cyvizo.mbservice.login

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.cyvizo.mbmiddleware.IActivityResult

class FacebookLogin : ILogin, IActivityResult {
    /**
     * Set only by registerLoginEvent; onActivityResult before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callbackManager: CallbackManager

    override fun registerLoginEvent(onLoginSuccess: (SuccessResult) -> Unit, onLoginFail: (ErrorResult) -> Unit) {
        // Each call creates a fresh manager, so the callback registered below is tied to the
        // latest one.
        callbackManager = CallbackManager.Factory.create()
        registerFacebookCallback(onLoginSuccess, onLoginFail)
    }

    /**
     * <p>注册facebook登录回调</p>
     */
    private fun registerFacebookCallback(onLoginSuccess: (SuccessResult) -> Unit, onLoginFail: (ErrorResult) -> Unit) {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                onLoginSuccess(
                    SuccessResult(
                        LoginType.FACEBOOK,
                        result.accessToken.applicationId,
                        result.accessToken.token
                    )
                )
            }

            override fun onCancel() {
                val errorResult = ErrorResult(LoginType.FACEBOOK, 0, "login cancel")
                onLoginFail(errorResult)
            }

            override fun onError(error: FacebookException) {
                val errorResult = ErrorResult(LoginType.FACEBOOK, -1, error.toString())
                onLoginFail(errorResult)
            }
        })
    }

    override fun startLogin(activity: AppCompatActivity) {
        // Requests these four read permissions in one login prompt.
        val permissions: MutableList<String> = mutableListOf("user_photos", "email", "user_birthday", "public_profile")
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying the SDK's login request code are forwarded; other activity results
        // are ignored here.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }
}
