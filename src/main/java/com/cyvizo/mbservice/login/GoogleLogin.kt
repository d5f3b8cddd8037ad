/*
 * Runs Google sign-in from an AppCompatActivity and turns the chosen account into an OAuth access
 * token, which it reports through the registered callbacks. registerLoginEvent must run before any
 * result arrives, because both callbacks are lateinit and invoking one that is unset throws.
 * startLogin asks for an ID token, ID and email, then launches the sign-in screen under
 * CODE_SIGN_IN and keeps only a weak reference to the activity. The host forwards onActivityResult
 * to this class. A matching result goes to handleSignInResult, which fetches the token on the IO
 * dispatcher and then calls exactly one callback.
 */
package com.cyvizo.mbservice.login

import android.accounts.Account
import android.app.Activity.RESULT_CANCELED
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbservice.R
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This request code separates this sign-in result from the other activity results forwarded here.
 */
private const val CODE_SIGN_IN = 10001

class GoogleLogin : ILogin, IActivityResult {

    private lateinit var onLoginSuccess: (SuccessResult) -> Unit
    private lateinit var onLoginFail: (ErrorResult) -> Unit
    /**
     * The activity is held weakly so it can be collected while the sign-in screen is open; if it
     * has been, the result is dropped and no callback fires.
     */
    private lateinit var activityRef: WeakReference<AppCompatActivity>
    override fun registerLoginEvent(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        this.onLoginSuccess = onLoginSuccess
        this.onLoginFail = onLoginFail
    }

    private fun handleSignInResult(activity: AppCompatActivity, data: Intent?) {
        val task: Task<GoogleSignInAccount> =
            GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // getResult throws ApiException for any failed status, cancel included, so only a
            // successful task reaches the account check.
            val account = task.getResult(ApiException::class.java).account
            if (account != null) {
                // The coroutine is tied to the activity's lifecycle, so destroying the activity
                // cancels the token fetch and neither callback fires. Dispatchers.Main keeps the
                // callbacks on the main thread.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    val token: String = try {
                        getAccessToken(activity, account)
                    } catch (e: IOException) {
                        onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, -1, e.toString()))
                        // Returning from the launch block skips the success call below, so a
                        // failed fetch reports only the failure.
                        return@launch
                    } catch (e: GoogleAuthException) {
                        onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, -1, e.toString()))
                        return@launch
                    }
                    // The success result carries CLIENT_ID, not the SERVER_CLIENT_ID used for the
                    // request, together with the access token.
                    onLoginSuccess.invoke(
                        SuccessResult(
                            LoginType.GOOGLE,
                            LoginConfig.Google.CLIENT_ID,
                            token
                        )
                    )
                }
            } else {
                onLoginFail.invoke(
                    ErrorResult(
                        LoginType.GOOGLE,
                        -1,
                        "account is null"
                    )
                )
            }
        } catch (e: ApiException) {
            // Cancel reports code 0, apart from -1 for a null account or a failed token fetch and
            // from the Google status codes passed on below.
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, 0, "login cancel"))
            } else if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                // A toast is shown in this case, and onLoginFail is invoked as well.
                onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, e.statusCode, e.status.toString()))
                Toast.makeText(
                    activity,
                    activity.getString(R.string.google_play_not_available),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, e.statusCode, e.status.toString()))
            }
        }
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs on Dispatchers.IO. Its IOException and
     * GoogleAuthException reach the caller's catch blocks.
     */
    private suspend fun getAccessToken(
        activity: AppCompatActivity,
        account: Account
    ): String {
        return withContext(Dispatchers.IO) {
            GoogleAuthUtil.getToken(activity, account, "oauth2:email profile")
        }
    }


    override fun startLogin(activity: AppCompatActivity) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(LoginConfig.Google.SERVER_CLIENT_ID)
            .requestId()
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(activity, gso)
        val signInIntent: Intent = client.signInIntent
        activity.startActivityForResult(signInIntent, CODE_SIGN_IN)
        // This is set after the launch; that still works because the result is delivered later on
        // the same main thread.
        activityRef = WeakReference(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are handled too; the sign-in task reports them as an ApiException.
        if (requestCode == CODE_SIGN_IN) {
            activityRef.get()?.apply {
                handleSignInResult(this, data)
            }
        }
    }
}
