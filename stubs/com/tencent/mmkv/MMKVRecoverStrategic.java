package com.tencent.mmkv;

/** Stand-in for MMKV's answer to a damaged file (see MMKV.java). */
public enum MMKVRecoverStrategic {
    OnErrorDiscard
}
