package com.google.android.play.core.install.model;

/**
 * Stand-in for Play In-App Updates' install states.
 */
public final class InstallStatus {
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADED = 11;
}
