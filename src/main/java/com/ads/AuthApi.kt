/*
 * Posts the device uid and type through SignedRequest with the OS flag, then reads both tokens out
 * of the answer's content object and passes an AuthToken, or null, to the callback.
 */
package com.ads

/**
 * The device auth request: the SDK server answers a device uid with the user's SDK token and a
 * Firebase custom token to sign in with.
 */
class AuthApi {
    /** The answer: [err] the server's message, [tokenResult] the SDK token, [userId] the custom token. */
    class AuthToken(val err: String?, val tokenResult: String, val userId: String)

    /** [done] gets the answer, or null when the request failed or the answer lacks a token. */
    fun requestAuth(uid: String, type: Int, done: (AuthToken?) -> Unit) {
        SignedRequest.send(
            HttpRequest("POST", SdkState.buildDefaultUrl("/sdk/user/auth")),
            mapOf("uid" to uid, "type" to type),
            SignedRequest.FLAG_OS,
        ) { error, response, _ ->
            val content = if (error == null) response?.jsonBody?.let { getJsonObject(it, "content") } else null
            val token = content?.let { getString(it, "token") }
            val custom = content?.let { getString(it, "custom_token") }
            // An empty token counts as missing, just like a null one. msg is read from the top
            // level of the body, not from content.
            done(if (token.isNullOrEmpty() || custom.isNullOrEmpty()) null else AuthToken(response?.jsonBody?.let { getString(it, "msg") }, token, custom))
        }
    }
}
