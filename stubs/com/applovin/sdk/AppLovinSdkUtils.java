package com.applovin.sdk;

import android.content.Context;

/** Stand-in for AppLovin's utilities: tablet check and dp to px, from the context's resources. */
public class AppLovinSdkUtils {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
