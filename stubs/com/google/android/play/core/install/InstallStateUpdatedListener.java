package com.google.android.play.core.install;

/**
 * Stand-in for Play In-App Updates' install state listener.
 */
public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
