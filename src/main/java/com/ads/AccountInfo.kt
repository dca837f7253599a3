package com.ads

//抽象用户信息
interface AccountInfo {
    /**
     * Every member must return a non-null string.
     */
    fun getId(): String
    fun userName(): String
    fun appKey(): String
    fun getSecret(): String
    fun getToken():String
}
