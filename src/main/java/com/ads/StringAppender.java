/*
 * Starts a StringBuilder that already holds the given first string.
 */
package com.ads;

public final class StringAppender {
    public static StringBuilder newBuilder(String first) {
        return new StringBuilder().append(first);
    }
}
