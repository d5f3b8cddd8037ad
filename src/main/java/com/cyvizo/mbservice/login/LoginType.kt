/*
 * One value per sign-in provider; LoginFactory maps every value to a login.
 */
package com.cyvizo.mbservice.login

enum class LoginType (){
    GOOGLE,
    FACEBOOK,
    APPLE
}
