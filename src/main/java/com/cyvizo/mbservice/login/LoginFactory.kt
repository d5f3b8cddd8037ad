/*
 * Maps each LoginType to a new login instance; the exhaustive when requires a branch for every
 * type.
 */
package com.cyvizo.mbservice.login

object LoginFactory {
    fun build (loginType: LoginType) : ILogin {
        return when(loginType){
            LoginType.FACEBOOK -> FacebookLogin()
            LoginType.GOOGLE -> GoogleLogin()
            LoginType.APPLE -> AppleLogin()
        }
    }
}
