/*
 * Stand-in for the Cocos2d-x engine's script bridge (org.cocos2dx.lib). There is no script
 * interpreter here: the script that the game would evaluate is written to the log under this
 * class's tag, so that a run can read it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
