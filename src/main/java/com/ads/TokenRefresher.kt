/*
 * Passes the current Facebook access token to FacebookLoginProvider only when one exists and has
 * not expired.
 */
package com.ads

import com.facebook.AccessToken

object TokenRefresher {
    fun refreshAccessToken() {
        val current = AccessToken.getCurrentAccessToken()
        if (current != null && !current.isExpired) {
            FacebookLoginProvider.onAccessToken(current)
        }
    }
}
