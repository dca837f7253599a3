package com.ads;

public final class Keys {

    public static final String label = StringDecoder.decode(
        new byte[]{}, new byte[]{});
}
