/*
 * Each log method sends one ad event twice. The first copy is a custom event built by sendEvent,
 * which adds the app's key, id and send time to the given params. It wraps them with the format's
 * type code, the request id and the event name for EventTracker.logBasic. The second copy is a
 * typed event sent to AnalyticsDispatcher with ParamKey fields. sdkNames turns the AppInfo key
 * into the SDK name of the typed event, and gives "" when the key has no entry. Every key of the
 * custom event is produced by StringDecoder at each call.
 */
package com.ads;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

// Reports ad impressions and revenue to the event tracker and the analytics dispatcher.
public final class AdEventLogger {

    /**
     * The one shared instance; AdShowSession reports through it.
     */
    public static final AdEventLogger instance = new AdEventLogger();

    // SDK name reported for each AppInfo key.
    public static final Map<String, String> sdkNames = MapsKt.mapOf(
        new Pair<>(StringDecoder.decode(new byte[]{}, new byte[]{}),
                   StringDecoder.decoder.decode(new byte[]{}, new byte[]{10})),
        new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}),
                   StringDecoder.decoder.decode(new byte[]{}, new byte[]{})),
        new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}),
                   StringDecoder.decoder.decode(new byte[]{}, new byte[]{})),
        new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}),
                   StringDecoder.decoder.decode(new byte[]{}, new byte[]{})));

    /**
     * Revenue goes out in two forms: the tracker gets the price as text formatted to four
     * decimals, and the dispatcher gets the price divided by 1000.
     */
    public final void logRevenue(AppInfo appInfo, AdInfo ad, String placementId) {
        var revenue = BundleUtils.formatDecimal(ad.getPrice(), 4);

        var eventName = StringDecoder.decoder.decode(new byte[]{}, new byte[]{});
        // Read once so both events carry the same creative id, and "" when the ad has none.
        String creativeId = ad.getCreativeId();
        sendEvent(eventName, appInfo, ad.getFormat(), ad.getRequestId(),
            MapsKt.mutableMapOf(
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), placementId),
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), ad.getNetworkName()),
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), ad.getPlacement()),
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), revenue),
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}),
                    creativeId != null ? creativeId : ""),
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), ad.getSessionId())));

        // The typed event also names the SDK, looked up in sdkNames by the AppInfo key.
        AnalyticsDispatcher.instance.dispatch(EventType2.REVENUE, MapsKt.mapOf(
            new Pair<>(ParamKey.FORMAT, ad.getFormat()),
            new Pair<>(ParamKey.NETWORK_NAME, ad.getNetworkName()),
            new Pair<>(ParamKey.SDK_NAME, sdkNames.get(appInfo.getKey()) != null
                ? sdkNames.get(appInfo.getKey()) : ""),
            new Pair<>(ParamKey.REQUEST_ID, ad.getRequestId()),
            new Pair<>(ParamKey.CREATIVE_ID, creativeId != null ? creativeId : ""),
            new Pair<>(ParamKey.PLACEMENT, ad.getPlacement()),
            new Pair<>(ParamKey.REVENUE, ad.getPrice() / 1000),
            new Pair<>(ParamKey.SESSION_ID, ad.getSessionId())));
    }

    /**
     * An impression sends less than a revenue report. The custom event has only the placement id,
     * network and placement, and the typed one only the format, SDK name and request id.
     */
    public final void logImpression(AppInfo appInfo, AdInfo ad, String placementId) {
        var eventName = StringDecoder.decoder.decode(new byte[]{}, new byte[]{});
        sendEvent(eventName, appInfo, ad.getFormat(), ad.getRequestId(),
            MapsKt.mutableMapOf(
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), placementId),
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), ad.getNetworkName()),
                new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), ad.getPlacement())));

        AnalyticsDispatcher.instance.dispatch(EventType2.IMPRESSION, MapsKt.mapOf(
            new Pair<>(ParamKey.FORMAT, ad.getFormat()),
            new Pair<>(ParamKey.SDK_NAME, sdkNames.get(appInfo.getKey()) != null
                ? sdkNames.get(appInfo.getKey()) : ""),
            new Pair<>(ParamKey.REQUEST_ID, ad.getRequestId())));
    }

    /**
     * params must be mutable, since the app fields are put into it, and a caller key equal to one
     * of them is overwritten.
     */
    public final void sendEvent(
            String eventName,
            AppInfo appInfo,
            String format,
            String requestId,
            Map<String, String> params) {
        params.put(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), appInfo.getKey());
        params.put(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), appInfo.getId());
        // The send time in milliseconds as text, taken when the event is built, not when the ad
        // happened.
        params.put(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}),
                   String.valueOf(System.currentTimeMillis()));

        // The params map is nested whole inside extras under its own key.
        var extras = MapsKt.mapOf(
            new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}),
                       IdGenerator.typeCode(format)),
            new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), requestId),
            new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), eventName),
            new Pair<>(StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), params));

        EventTracker.logBasic(AppGraph.INSTANCE.getHelper(),
            StringDecoder.decoder.decode(new byte[]{}, new byte[]{}), extras, false, 0, 12, null);
    }
}
