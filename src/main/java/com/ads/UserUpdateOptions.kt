package com.ads

/**
 * The user fields that Sdk.updateUser changes; null leaves a field as it is.
 */
data class UserUpdateOptions(val nickName: String? = null, val avatarUrl: String? = null)
