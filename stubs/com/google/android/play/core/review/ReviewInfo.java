package com.google.android.play.core.review;

/**
 * Stand-in for Play In-App Review's review token.
 */
public class ReviewInfo {
}
