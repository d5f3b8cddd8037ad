/*
 * Runs Google sign-in for an activity and turns its outcome into a success or failure callback.
 * registerLoginEvent registers an activity-result launcher and builds a sign-in client that asks
 * for an ID token, the account ID and email; startLogin launches that client's sign-in intent
 * through the launcher. The result comes back to handleSignInResult, which takes the account and,
 * in a coroutine tied to the activity's lifecycle, fetches an OAuth access token on the IO
 * dispatcher. registerLoginEvent must run first, or startLogin does nothing.
 */
package com.cyvizo.xcs.login

import android.accounts.Account
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoogleLogin : ILogin {
    /**
     * Null until registerLoginEvent runs; startLogin checks both fields and returns early while
     * either is null.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null

    override fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {

        // AndroidX requires registerForActivityResult before the activity is STARTED, so
        // registerLoginEvent belongs in early setup such as onCreate; the lambda keeps both
        // callbacks for every later result.
        activityResultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) {
            handleSignInResult(activity, it.data, onLoginSuccess, onLoginFail)
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(LoginConfig.Google.SERVER_CLIENT_ID)
            .requestId()
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(activity, gso)
    }

    private fun handleSignInResult(activity: AppCompatActivity, data: Intent?,
                                   onLoginSuccess: (SuccessResult) -> Unit,
                                   onLoginFail: (ErrorResult) -> Unit) {
        val completedTask = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // getResult throws the task's ApiException on failure, which is handled below; a
            // successful result can still have a null account.
            val account: Account? = completedTask.getResult(ApiException::class.java).account
            if (account != null) {
                // lifecycleScope cancels this coroutine when the activity is destroyed, and then
                // neither callback fires.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    val accessToken = try {
                        getAccessToken(activity, account)
                    } catch (e: CancellationException) {
                        // Rethrown so lifecycle cancellation stops the coroutine instead of being
                        // reported as a login failure.
                        throw e
                    } catch (e: Exception) {
                        // Any failure from getToken is reported with code -1 and the exception's
                        // text.
                        onLoginFail.invoke(
                            ErrorResult(
                                LoginType.GOOGLE,
                                -1,
                                e.toString()
                            )
                        )
                        return@launch
                    }
                    // Reports CLIENT_ID, not the SERVER_CLIENT_ID used for the ID token, as the
                    // cid.
                    onLoginSuccess.invoke(
                        SuccessResult(
                            LoginType.GOOGLE,
                            LoginConfig.Google.CLIENT_ID,
                            accessToken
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
            // 12501: the user cancelled the sign-in
            if (e.statusCode == 12501) {
                // Cancellation is reported as code 0, apart from -1 and the API status codes.
                onLoginFail.invoke(
                    ErrorResult(
                        LoginType.GOOGLE,
                        0,
                        "login cancel"
                    )
                )
            } else {
                // Other sign-in failures pass the API status code and status text through
                // unchanged.
                onLoginFail.invoke(
                    ErrorResult(
                        LoginType.GOOGLE,
                        e.statusCode,
                        e.status.toString()
                    )
                )
            }
        } catch (t: Throwable) {
            // Any other throwable is only printed, and no callback is invoked.
            t.printStackTrace()
        }
    }

    private suspend fun getAccessToken(
        activity: AppCompatActivity,
        account: Account
    ): String {
        // getToken blocks on network work and must not run on the main thread; withContext runs it
        // on IO and resumes on Main.
        return withContext(Dispatchers.IO) {
            GoogleAuthUtil.getToken(activity, account,"oauth2:email profile")
        }
    }

    override fun startLogin(activity: AppCompatActivity) {
        val activityResultLauncher = this.activityResultLauncher ?: return
        val googleSignInClient = this.googleSignInClient ?: return
        activityResultLauncher.launch(googleSignInClient.signInIntent)
    }
}
