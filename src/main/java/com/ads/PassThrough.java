package com.ads;

import java.util.List;

// Returns its inputs unchanged.
public final class PassThrough {

    public static final PassThrough instance = new PassThrough();

    public final String identity(String value) {
        return value;
    }

    public final String passthrough(String value) {
        return value;
    }

    public final List<String> identityList(List<String> values) {
        return values;
    }
}
