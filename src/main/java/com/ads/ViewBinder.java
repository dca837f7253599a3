package com.ads;

import kotlin.Pair;

public interface ViewBinder {
    Pair<Integer, Integer> getSize();
    String getName();
    String getStatus();
    void register(AdSession session);
    void registerNamed(AdSession session, String name);
    void unregister(AdSession session);
    void dispose(AdSession session);
}
