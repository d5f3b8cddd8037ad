/*
 * Runs login through the Facebook SDK and maps its results onto SuccessResult and ErrorResult.
 * registerLoginEvent must come first. It creates callbackManager, registers success, cancel and
 * error handlers with LoginManager, and registers an activity-result handler that feeds results
 * back into callbackManager. startLogin requests read permissions through that same
 * callbackManager, so the SDK's outcome reaches those handlers.
 */
package com.cyvizo.xcs.login

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLogin : ILogin {

    /**
     * Reading this before registerLoginEvent throws UninitializedPropertyAccessException.
     */
    private lateinit var callbackManager: CallbackManager

    override fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        callbackManager = CallbackManager.Factory.create()

        registerFacebookCallback(onLoginSuccess, onLoginFail)
        registerActivityResultCallback(activity)
    }

    private fun registerFacebookCallback(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    onLoginSuccess.invoke(
                        SuccessResult(
                            type = LoginType.FACEBOOK,
                            cid = result.accessToken.applicationId,
                            token = result.accessToken.token
                        )
                    )
                }

                override fun onCancel() {
                    onLoginFail.invoke(ErrorResult(LoginType.FACEBOOK, 0, "login cancel"))
                }

                override fun onError(error: FacebookException) {
                    onLoginFail.invoke(ErrorResult(LoginType.FACEBOOK, -1, error.toString()))
                }
            })
    }

    private fun registerActivityResultCallback(activity: AppCompatActivity) {
        // AndroidX allows this registration only before the activity reaches STARTED, so
        // registerLoginEvent has to be called early, for example from onCreate.
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            callbackManager.onActivityResult(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                result.resultCode,
                result.data
            )
        }
    }

    override fun startLogin(activity: AppCompatActivity) {
        val permissions = mutableListOf(
            "user_photos",
            "email",
            "user_birthday",
            "public_profile"
        )
        LoginManager.getInstance().logInWithReadPermissions(activity, callbackManager, permissions)
    }
}
