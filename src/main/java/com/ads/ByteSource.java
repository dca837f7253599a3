package com.ads;

import kotlin.ranges.IntRange;

import kotlinx.serialization.json.JsonObject;

/**
 * Indexed read access to a sequence of bytes.
 */
public interface ByteSource {

    /** The bytes parsed as a [JsonObject]. */
    JsonObject toJsonObject();

    /** Byte at [index]. */
    byte get(int index);

    /** Number of bytes available. */
    int getSize();

    /** Range of valid indices. */
    IntRange getIndices();

    boolean isEmpty();

    @Override
    String toString();

    /** Helpers backed by [get], [getSize] and [toString]. */
    final class ByteSourceHelpers {

        /** Whether there are no bytes. */
        public static boolean isEmpty(ByteSource source) {
            return source.getSize() == 0;
        }

        /** Parse the byte source as a [JsonObject]. */
        public static JsonObject toJsonObject(ByteSource source) {
            return JsonParser.parseJson(source.toString());
        }

    }
}
