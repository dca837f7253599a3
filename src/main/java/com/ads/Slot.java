/*
 * Pairs a fixed index with an atomic done flag that starts false, so callers can mark the slot
 * done through atomic operations.
 */
package com.ads;

import kotlinx.atomicfu.AtomicBoolean;
import kotlinx.atomicfu.AtomicFU;

public final class Slot {
    public final AtomicBoolean done;
    public final int index;

    public Slot(int index) {
        this.index = index;
        this.done = AtomicFU.atomic(false);
    }

    public final int getIndex() {
        return this.index;
    }

    public final AtomicBoolean getDone() {
        return this.done;
    }
}
