/*
 * Posts an event through CallDispatcher with flag true, attaching 1 when the shared pairCallback
 * holder value is true and null otherwise.
 */
package com.ads;

public final class EventReporter3 {

    public final void send(int event) {
        if (!SyncController2.pairCallback.getHolder().getValue()) {
            CallDispatcher.postWithFlag(event, null, true);
        } else {
            CallDispatcher.postWithFlag(event, 1, true);
        }
    }
}
