/*
 * Compile-time settings per provider: Google client IDs used for the ID-token request and success
 * result, and Apple authorization parameters.
 */
package com.cyvizo.xcs.login

object LoginConfig {

    object Google {
        const val SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com"
        const val CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
    }

    object Apple {
        const val AUTH_URL = "https://appleid.apple.com/auth/authorize"
        const val CLIENT_ID = "passport-api.example"
        const val REDIRECT_URI = "https://passport-api.example/v1/oauth/apple/callback"
        const val SCOPE = "name email"
    }
}
