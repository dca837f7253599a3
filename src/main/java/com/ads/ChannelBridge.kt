package com.ads

internal object ChannelBridge : Function2<ApiError?, JsonConfig?, ApiError?> {
    override fun invoke(p1: ApiError?, p2: JsonConfig?): ApiError? {
        return ApiClient.checkHttpStatus(p1, p2)
    }
}
