/*
 * Fans analytics events out to the listeners list taken from ErrorReporter.getDefaultProviders.
 * The EventType2 value picks which AnalyticsListener callback is invoked, and every listener gets
 * the same params map in list order.
 */
package com.ads;

import java.util.List;
import java.util.Map;

/**
 * Dispatches analytics events to all registered [AnalyticsListener]s.
 */
public final class AnalyticsDispatcher {

    public static final AnalyticsDispatcher INSTANCE = new AnalyticsDispatcher();

    public static final List<AnalyticsListener> listeners = ErrorReporter.getDefaultProviders();

    public void dispatch(EventType2 eventName, Map<ParamKey, ?> params) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        StringDecoder.codec.decode(new byte[]{}, new byte[]{10});
        // Only REQUEST, LOAD, SHOW and REVENUE reach listeners, and other values notify no one. A
        // null eventName throws NullPointerException at the switch.
        switch (eventName) {
            case REQUEST:
                for (AnalyticsListener l : listeners) {
                    l.onRequest(params);
                }
                break;
            case LOAD:
                for (AnalyticsListener l : listeners) {
                    l.onLoad(params);
                }
                break;
            case SHOW:
                for (AnalyticsListener l : listeners) {
                    l.onShow(params);
                }
                break;
            case REVENUE:
                for (AnalyticsListener l : listeners) {
                    l.onRevenue(params);
                }
                break;
        }
    }
}
