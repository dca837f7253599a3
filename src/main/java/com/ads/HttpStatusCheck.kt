package com.ads

/**
 * Makes ApiClient.checkHttpStatus usable wherever a two-argument function value is expected.
 */
internal object HttpStatusCheck : Function2<ApiError?, JsonConfig?, ApiError?> {
    override fun invoke(error: ApiError?, response: JsonConfig?): ApiError? {
        return ApiClient.checkHttpStatus(error, response)
    }
}
