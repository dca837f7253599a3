package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the engine's GL view. No renderer and no GL thread are set up, so resume and pause
 * have nothing to resume or pause.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
