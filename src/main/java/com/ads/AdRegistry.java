/*
 * Both lists are read at registration. AppOpenAdHandler, for one, builds a fresh adapter list on
 * each call and has no observers.
 */
package com.ads;

import java.util.List;

/**
 * A group of handlers that registers with the EventBus: its call and event handlers (adapters)
 * and its observers (typedListeners).
 */
public interface AdRegistry {
    List<EventStep<?, ?>> getAdapters();

    List<EventObserver<?>> getTypedListeners();
}
