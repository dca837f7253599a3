package com.ads;

import java.util.Map;

public interface AnalyticsListener {
    public abstract void onEventA(Map<ParamKey, ? extends Object> params);

    public abstract void onEventB(Map<ParamKey, ? extends Object> params);

    public abstract void onEventC(Map<ParamKey, ? extends Object> params);

    public abstract void onEventD(Map<ParamKey, ? extends Object> params);
}
