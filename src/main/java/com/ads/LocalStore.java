/*
 * KeyValueStore backed by one SqliteDatabase that every instance shares, held by the Config
 * singleton and built in its static initializer. Each operation builds a statement string from
 * decoded text placed around the store's name and passes it to that database. read asks for a
 * long, write executes with the given value, and readAll returns a map. observe calls its listener
 * at once with null, and isReady simply returns the public isInitialized flag.
 */
package com.ads;

import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public class LocalStore extends KeyValueStore {
    public boolean isInitialized;

    public LocalStore(String name) {
        super(name);
        StringDecoder.decode(new byte[]{}, new byte[]{});
    }

    @Override
    public Object read(String identifier, String defaultValue) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        ByteCodec byteCodec = StringDecoder.codec;
        byteCodec.decode(new byte[]{}, new byte[]{10});
        long value = Config.INSTANCE.getStore().executeForLong(byteCodec.decode(new byte[]{}, new byte[]{}) + getName() + byteCodec.decode(new byte[]{}, new byte[]{}), identifier, defaultValue);
        if (value > 0) {
            return value;
        }
        return null;
    }

    @Override
    public boolean isReady() {
        return this.isInitialized;
    }

    @Override
    public void write(Object event) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        Config.INSTANCE.getStore().execute(StringDecoder.codec.decode(new byte[]{}, new byte[]{10}) + getName() + StringDecoder.codec.decode(new byte[]{}, new byte[]{}), event);
    }

    @Override
    public Map<String, Object> readAll() {
        return Config.INSTANCE.getStore().queryForMap(StringDecoder.decode(new byte[]{}, new byte[]{}) + getName() + StringDecoder.codec.decode(new byte[]{}, new byte[]{10}));
    }

    /**
     * Registers nothing: the listener runs once, synchronously, with null in place of a map, so
     * listeners must handle null.
     */
    @Override
    public void observe(Function1<? super Map<String, ? extends Object>, Unit> listener) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        listener.invoke(null);
    }

    /**
     * Singleton owning the single SqliteDatabase shared by all LocalStore instances, created on
     * first class load from a decoded name and a list of two decoded strings.
     */
    public static final class Config {
        public static final Config INSTANCE = new Config();
        public static final SqliteDatabase store;

        static {
            store = new SqliteDatabase(StringDecoder.decode(new byte[]{}, new byte[]{}), CollectionsKt.listOf(StringDecoder.codec.decode(new byte[]{}, new byte[]{10}), StringDecoder.codec.decode(new byte[]{}, new byte[]{})));
        }

        public final SqliteDatabase getStore() {
            return store;
        }
    }
}
