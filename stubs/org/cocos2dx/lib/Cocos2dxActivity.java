package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here). It takes the view
 * that onCreateView() returns as its content and runs runOnGLThread's tasks in order on one thread
 * of its own, where the engine would run them on its GL thread.
 */
public class Cocos2dxActivity extends Activity {
    /**
     * A plain daemon thread with no GL context, shared by every activity, unlike the engine's GL
     * thread.
     */
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        GL_THREAD.execute(runnable);
    }
}
