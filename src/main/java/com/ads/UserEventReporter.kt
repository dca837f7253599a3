package com.ads

/**类比 FirebaseAnalytics 添加远程统计. */
interface UserEventReporter {
    /**
     * 玩家注册成功.
     *
     * @param data 注册日志参数. See also [EventParam].
     */
    fun reportRegister(data: Map<EventParam, Any?>)

    /**
     * 玩家登录成功.
     *
     * @param data 登录日志参数. See also [EventParam].
     */
    fun reportLogin(data: Map<EventParam, Any?>)

    /**
     * 玩家角色信息更新.
     *
     * @param data 角色的日志参数. See also [EventParam].
     */
    fun reportProfile(data: Map<EventParam, Any?>)

    /**
     * 上报登出事件
     */
    fun reportLogout(data: Map<EventParam, Any?>)
}
