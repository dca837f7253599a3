/*
 * Read-only contract for one account's identity and credential strings.
 */
package com.ads

//抽象用户信息
interface AccountInfo {
    fun getId(): String
    fun getUserName(): String
    fun getAppKey(): String
    fun getSecret(): String
    fun getToken():String
}
