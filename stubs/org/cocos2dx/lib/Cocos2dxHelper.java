package org.cocos2dx.lib;

/**
 * Stand-in for the engine's helper. The engine pauses and resumes its sound and sensors here; the
 * stand-in has none.
 */
public class Cocos2dxHelper {
    public static void onResume() {
    }

    public static void onPause() {
    }
}
