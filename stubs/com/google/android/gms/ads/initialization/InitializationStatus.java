package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' init status.
 */
public class InitializationStatus {
}
