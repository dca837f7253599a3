/*
 * Enumerates result and UI messages, each paired with a string resource key held in res.
 */
package com.ads

internal enum class ResultText(val res: String) {
    UIUpdateTitle("res_text_ui_update_title"),
    UIButtonOK("res_text_ui_button_ok"),
    UIButtonCancel("res_text_ui_button_cancel"),
    UINoticeTitle("res_text_ui_notice_title"),
    Unknown("res_text_unknown"),
    Success("res_text_success"),
    Fail("res_text_fail"),
    NotReady("res_text_not_ready"),
    Timeout("res_text_time_out"),
    /**
     * AppParamsError and ChargeParamsError share this key, so both resolve to the same text.
     */
    AppParamsError("res_text_params_error"),
    LoginFail("res_text_login_fail"),
    LoginCancel("res_text_login_cancel"),
    /**
     * LoginNoSupport, AdNotSupport and ChargeNotSupport all use res_text_not_support, so they show
     * identical text, and a lookup by res value cannot tell them apart.
     */
    LoginNoSupport("res_text_not_support"),
    LinkAlready("res_text_link_already"),
    LinkTypeInValid("res_text_link_type_invalid"),
    AdNotSupport("res_text_not_support"),
    AdFail("res_text_ad_fail"),
    AdRewardFail("res_text_ad_reward_fail"),
    AdAppOpenStop("res_text_ad_app_open_stop"),
    ChargeNotSupport("res_text_not_support"),
    ChargeParamsError("res_text_params_error"),
    ChargeProductFail("res_text_charge_product_fail"),
    ChargeProductError("res_text_charge_product_error"),
    ChargeOrderFail("res_text_charge_order_fail"),
    ChargeTransactionInvalid("res_text_charge_transaction_invalid"),
    ChargeTransactionCancel("res_text_charge_transaction_cancel"),
    ChargeTranscationOwned("res_text_charge_transaction_owned"),
    ChargeTransactionPending("res_text_charge_transaction_pending"),
    ChargeTransactionFail("res_text_charge_transaction_fail"),
    /**
     * This constant shares res_text_time_out with Timeout, so charge timeouts show the general
     * timeout text.
     */
    ChargeTransactionTimeout("res_text_time_out"),
    ChargeNotifyDelay("res_text_charge_notify_delay");

}
