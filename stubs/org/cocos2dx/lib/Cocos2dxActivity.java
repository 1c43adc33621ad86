/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib), which is not served anywhere
 * reachable. No engine, renderer or script interpreter runs here: the activity only registers
 * itself with Cocos2dxHelper, holds a plain GLSurfaceView as its GL view, and runs GL-thread
 * tasks on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private GLSurfaceView glSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.activity = this;
        this.glSurfaceView = new GLSurfaceView(this);
    }

    public GLSurfaceView getGLSurfaceView() {
        return this.glSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
