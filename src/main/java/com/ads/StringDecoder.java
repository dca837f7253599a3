package com.ads;

/**
 * Decodes obfuscated strings from byte arrays.
 */
public final class StringDecoder {

    public static final ByteDecoder codec = new ByteDecoder();

    public static String decode(byte[] key, byte[] encoded) {
        return codec.decode(key, encoded);
    }
}
