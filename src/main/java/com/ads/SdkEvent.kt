/*
 * Lists the SDK event kinds, grouped by area: lifecycle, config, account, charging, social, ads,
 * leaderboards and data.
 */
package com.ads

enum class SdkEvent {
    /**
     * Entry order sets each ordinal, so inserting an entry in the middle shifts the values of all
     * later ones.
     */
    OnCreate,
    OnResume,
    OnPause,
    OnStop,
    OnActivityResult,
    OnBecomeActive,
    Init,
    AFConversion,

    RemoteConfig,
    AbTestConfig,
    RequestView,

    Login,
    PlatformLogin,
    CanLogout,
    Logout,
    Link,
    LinkSwitch,
    Unlink,
    DisplayNameUpdate,
    DisplayNameFinish,
    UpdateUser,
    UpdateUserStorage,

    ChargeSetCallback,
    Charge,
    ChargeCan,
    ChargeRecoverySilent,
    ChargeRecovery,
    ChargeProducts,
    ChargeTransactions,
    ChargeFinished,
    ChargePlatformTransactions,

    SocialInvite,
    SocialInviteCount,
    SocialFrom,
    SocialInviteReward,

    AdBannerInit,
    AdBannerShow,

    AdOpenAppStop,

    LeaderboardScore,
    LeaderboardUserInfo,
    LeaderboardQueryInit,
    LeaderboardQuery,

    DataURL,
    DataRead,
    /**
     * The semicolon ends the entry list so that members could follow.
     */
    ;
}
