package com.tencent.mmkv;

/** Stand-in for MMKV's log levels (see MMKV.java). */
public enum MMKVLogLevel {
    LevelDebug, LevelWarning
}
