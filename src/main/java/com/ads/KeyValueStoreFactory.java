/*
 * Each call makes a new LocalStore for the name; nothing is cached here.
 */
package com.ads;

/**
 * Creates a [KeyValueStore] for a name.
 */
public final class KeyValueStoreFactory {

    public static KeyValueStore create(String name) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        return new LocalStore(name);
    }
}
