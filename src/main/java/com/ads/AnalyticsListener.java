/*
 * Callbacks that AnalyticsDispatcher invokes, one per event kind, each receiving the event's
 * parameters keyed by ParamKey.
 */
package com.ads;

import java.util.Map;

public interface AnalyticsListener {
    public abstract void onShow(Map<ParamKey, ? extends Object> params);

    public abstract void onRevenue(Map<ParamKey, ? extends Object> params);

    public abstract void onLoad(Map<ParamKey, ? extends Object> params);

    public abstract void onRequest(Map<ParamKey, ? extends Object> params);
}
