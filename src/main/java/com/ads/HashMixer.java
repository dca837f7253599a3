package com.ads;

public final class HashMixer {
    /**
     * Example: "a" (hash 97), offset=3, factor=2 gives 200; overflow wraps.
     */
    public static int mixHash(String token, int offset, int factor) { return (token.hashCode() + offset) * factor; }
}
