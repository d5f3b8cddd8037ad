/*
 * A single shared registry builds one login per requested type through LoginFactory, gives each
 * the same callbacks, and routes start requests and activity results to them.
 */
package com.cyvizo.mbservice.login

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.mbmiddleware.IActivityResult
import kotlin.LazyThreadSafetyMode

class LoginHelper {

    companion object{
        val instance : LoginHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LoginHelper()
        }
    }

    private val loginMap: MutableMap<LoginType, ILogin> by lazy {
        mutableMapOf()
    }

    @Synchronized
    fun registerLogin(
        loginType: Array<LoginType>,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit = {}
    ) {
        loginType.forEach {
            val login = LoginFactory.build(it)
            login.registerLoginEvent(onLoginSuccess, onLoginFail)
            // Registering a type again replaces the earlier instance, so only the newest callbacks
            // fire for that type.
            loginMap[it] = login
        }
    }

    @Synchronized
    fun startLogin(type: LoginType, activity: AppCompatActivity) {
        // An unregistered type throws instead of being ignored.
        val login = loginMap[type] ?: throw IllegalArgumentException("Login type $type is not registered")
        login.startLogin(activity)
    }

    /**
     * Each registered login that implements IActivityResult receives every result and must filter
     * by its own request code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        loginMap.forEach { (_, value) ->
            if (value is IActivityResult) {
                value.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
