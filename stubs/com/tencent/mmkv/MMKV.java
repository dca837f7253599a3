package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stand-in for Tencent's MMKV key-value store (served only as an Android native library): the
 * same calls over a SharedPreferences file of the context given to initialize. There is no native
 * library to load and no memory-mapped file that could be damaged, so the library loader and the
 * error handler are never called.
 */
public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static Context appContext;
    private static MMKV defaultInstance;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized String initialize(Context context, LibLoader loader, MMKVLogLevel logLevel) {
        appContext = context.getApplicationContext();
        // The loader and log level are ignored, and this directory is never created or written;
        // the values live in the SharedPreferences file mmkv.default.
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static void registerHandler(MMKVHandler handler) {
    }

    public static MMKV defaultMMKV() {
        return defaultMMKV(MULTI_PROCESS_MODE, null);
    }

    public static synchronized MMKV defaultMMKV(int mode, String cryptKey) {
        if (appContext == null) {
            throw new IllegalStateException("MMKV.initialize() has not run");
        }
        if (defaultInstance == null) {
            // mode and cryptKey are ignored: every call gets one private, unencrypted preferences
            // file, so values are neither shared across processes nor encrypted as MMKV would do.
            defaultInstance = new MMKV(appContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
        }
        return defaultInstance;
    }

    /** Keys never expire here, which is what 0 asks for. */
    public boolean enableAutoKeyExpire(int expireDurationInSecond) {
        // Any nonzero duration returns false and sets no expiry, where MMKV would turn expiry on.
        return expireDurationInSecond == 0;
    }

    public boolean encode(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean encode(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return true;
    }

    public boolean encode(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        return true;
    }

    public boolean encode(String key, String value) {
        prefs.edit().putString(key, value).apply();
        return true;
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long decodeLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public String decodeString(String key) {
        return prefs.getString(key, null);
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    public void removeValueForKey(String key) {
        prefs.edit().remove(key).apply();
    }

    public void removeValuesForKeys(String[] keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** Copies every boolean, int, long and string entry of preferences; returns how many. */
    public int importFromSharedPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else {
                // Float and string-set entries are skipped and not counted, though MMKV imports
                // them.
                continue;
            }
            count++;
        }
        editor.apply();
        return count;
    }
}
