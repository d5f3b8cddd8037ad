/*
 * Compile-time client settings per provider. GoogleLogin requests its ID token with
 * SERVER_CLIENT_ID and returns CLIENT_ID in its success result.
 */
package com.cyvizo.mbservice.login

object LoginConfig {
    object Google {
        const val CLIENT_ID: String = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
        const val SERVER_CLIENT_ID: String = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com"
    }

    object Apple {
        const val CLIENT_ID:String = "YOUR_APPLE_SERVICE_ID"
        const val REDIRECT_URI:String = "https://sso.example/v1/oauth/apple/callback"
        const val AUTH_URL:String = "https://appleid.apple.com/auth/authorize"
        const val SCOPE:String = "name email"
    }
}
