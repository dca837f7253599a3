package com.ads

import com.facebook.AccessToken

object TokenRefresher {
    fun refreshAccessToken() {
        val accessToken = AccessToken.getCurrentAccessToken()
        val current = accessToken
        if (current != null && !current.isExpired) {
            FacebookLoginProvider.onAccessToken(current)
        }
    }
}
