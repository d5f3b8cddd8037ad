/*
 * Maps each login type to a new, unregistered provider on every call.
 */
package com.cyvizo.xcs.login

object LoginFactory {
    fun build(loginType: LoginType): ILogin {
        return when (loginType) {
            LoginType.GOOGLE -> GoogleLogin()
            LoginType.FACEBOOK -> FacebookLogin()
            LoginType.APPLE -> AppleLogin()
        }
    }
}
