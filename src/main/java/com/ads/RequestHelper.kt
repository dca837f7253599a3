package com.ads

/**
 * Returns the shared MmkvStore instance and ignores its argument; a null instance throws
 * NullPointerException.
 */
fun build(companion: MmkvStore.Companion): MmkvStore {
    return MmkvStore.getInstance()!!
}
