package org.cocos2dx.lib;

/**
 * Stand-in for the engine's Java-to-JavaScript bridge. There is no script engine: each call is
 * printed, so a run shows what the game's JavaScript would receive.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String value) {
        System.out.println("evalString: " + value);
        return 0;
    }
}
