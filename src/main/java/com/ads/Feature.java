package com.ads;

import kotlinx.serialization.json.JsonObject;

public interface Feature extends ByteSource {

    public final class Defaults {
        public static boolean hasFeature(Feature feature) {
            return ByteSource.ByteSourceHelpers.hasFeature(feature);
        }

        public static JsonObject toJson(Feature feature) {
            return JsonParser.parseJson(feature.toString());
        }
    }

    void setFlag(int i, byte b);
}
