package com.ads;

/**
 * Decodes obfuscated strings from byte arrays.
 */
public final class StringDecoder {

    public static final ByteCodec codec = new ByteCodec();

    public static String decode(byte[] key, byte[] encoded) {
        return codec.decode(key, encoded);
    }
}
