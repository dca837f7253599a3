/*
 * Base ad info whose format and request id come from its BaseAdLoader on every call. The session
 * id is a placement string that is decoded once in the constructor and then kept.
 */
package com.ads;

/**
 * Base [AdInfo] backed by a [BaseAdLoader].
 */
public abstract class BaseAdInfo implements AdInfo {

    public final BaseAdLoader loader;
    public final String placement;

    public BaseAdInfo(BaseAdLoader loader) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        this.loader = loader;
        this.placement = StringDecoder.decode(new byte[]{}, new byte[]{});
    }

    @Override
    public String getFormat() {
        // Read from the loader on each call rather than cached, so it reflects the loader's
        // current ad type.
        return loader.getAdType();
    }

    @Override
    public String getRequestId() {
        return loader.getSlotId();
    }

    @Override
    public String getSessionId() {
        return placement;
    }

    public final BaseAdLoader getLoader() {
        return loader;
    }
}
