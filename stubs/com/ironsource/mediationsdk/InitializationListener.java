package com.ironsource.mediationsdk;

/**
 * Stand-in for ironSource's init listener.
 */
public interface InitializationListener {
    void onInitializationComplete();
}
