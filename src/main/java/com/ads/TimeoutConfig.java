package com.ads;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

// Shared tag and a ten-second timeout kept as a kotlin.time.Duration value.
public final class TimeoutConfig {

    public static final String tag = StringDecoder.decode(
        new byte[]{}, new byte[]{});
    public static final long timeout = DurationKt.toDuration(10, DurationUnit.SECONDS);

    public static final String getTag() {
        return tag;
    }

    public static final long getTimeout() {
        return timeout;
    }
}
