/*
 * Adds indexed writes to a ByteSource. Defaults gives Java callers static helpers: emptiness comes
 * from ByteSourceHelpers, and the JSON is parsed from the source's toString.
 */
package com.ads;

import kotlinx.serialization.json.JsonObject;

public interface MutableByteSource extends ByteSource {

    public final class Defaults {
        public static boolean isEmpty(MutableByteSource source) {
            return ByteSource.ByteSourceHelpers.isEmpty(source);
        }

        public static JsonObject toJson(MutableByteSource source) {
            return JsonParser.parseJson(source.toString());
        }
    }

    void set(int index, byte value);
}
