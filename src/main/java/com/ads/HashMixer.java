package com.ads;

public final class HashMixer {
    /**
     * Example: "a" (hash 97), x=3, y=2 gives 200; overflow wraps.
     */
    public static int mixHash(String token, int x, int y) { return (token.hashCode() + x) * y; }
}
