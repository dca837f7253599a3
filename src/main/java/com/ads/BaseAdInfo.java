package com.ads;

/**
 * Base [AdInfo] backed by a [BaseAdLoader].
 */
public abstract class BaseAdInfo implements AdInfo {

    public final BaseAdLoader adInfo;
    public final String placement;

    public BaseAdInfo(BaseAdLoader adInfo) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        this.adInfo = adInfo;
        this.placement = StringDecoder.decode(new byte[]{}, new byte[]{});
    }

    @Override
    public String getFormat() {
        return adInfo.getAdType();
    }

    @Override
    public String getRequestId() {
        return adInfo.getSlotId();
    }

    @Override
    public String getSessionId() {
        return placement;
    }

    public final BaseAdLoader getAdInfo() {
        return adInfo;
    }
}
