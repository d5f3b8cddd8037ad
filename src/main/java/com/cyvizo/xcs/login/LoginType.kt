/*
 * Supported providers; LoginFactory maps each one to its implementation.
 */
package com.cyvizo.xcs.login

enum class LoginType {
    GOOGLE, FACEBOOK, APPLE
}
