/*
 * Keeps one registered provider per login type and sends start requests to it, usually through the
 * shared lazily created instance.
 */
package com.cyvizo.xcs.login

import androidx.appcompat.app.AppCompatActivity

class LoginHelper {
    /**
     * LinkedHashMap keeps registration order; registering a type again replaces its earlier
     * provider.
     */
    private val loginMap: MutableMap<LoginType, ILogin> by lazy {
        LinkedHashMap()
    }

    @Synchronized
    fun registerLogin(
        activity: AppCompatActivity,
        loginType: Array<LoginType>,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit = {}
    ) {
        for (type in loginType) {
            val login = LoginFactory.build(type)
            // Registered before it is stored, so the map holds only providers with callbacks
            // attached.
            login.registerLoginEvent(activity, onLoginSuccess, onLoginFail)
            loginMap[type] = login
        }
    }

    @Synchronized
    fun startLogin(type: LoginType, activity: AppCompatActivity) {
        // An unregistered type throws instead of failing silently.
        loginMap[type]?.startLogin(activity)
            ?: throw IllegalArgumentException("Login type $type is not registered")
    }

    companion object {
        val instance: LoginHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LoginHelper()
        }
    }

}
