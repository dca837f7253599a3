/*
 * Abstract key-value store identified by a name fixed at construction. Subclasses read one entry
 * with a default, read all entries as a map, register a map listener, report readiness and write
 * values.
 */
package com.ads;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class KeyValueStore {
    public final String name;

    public KeyValueStore(String name) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public abstract Object read(String identifier, String defaultValue);

    public abstract Map<String, Object> readAll();

    public abstract void observe(Function1<? super Map<String, ? extends Object>, Unit> listener);

    public abstract boolean isReady();

    public abstract void write(Object value);
}
