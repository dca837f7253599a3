package com.ads;

import kotlin.Pair;

public interface ViewBinder {
    Pair<Integer, Integer> getSize();
    String getName();
    String getStatus();
    void hide(AdSession session);
    void load(AdSession session, String name);
    void show(AdSession session);
    void dispose(AdSession session);
}
