package com.ads

/**
 * Where the user came from on a social platform (Sdk.socialFrom).
 */
data class SocialResult(val type: String, val name: String?, val ext: String?)
