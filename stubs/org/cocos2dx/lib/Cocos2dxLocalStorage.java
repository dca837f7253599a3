package org.cocos2dx.lib;

/**
 * Stand-in for the engine's localStorage store. com.ads.LocalStorageBridge reads the engine's
 * database from it by reflection under a name that the code hides; the engine is not here.
 */
public class Cocos2dxLocalStorage {
}
