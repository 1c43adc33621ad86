/*
 * Forwards each lifecycle, intent, activity-result, configuration, back-key, saved-state and
 * permission-result callback of the engine's activity to ServiceManager. Each override runs the
 * superclass first, so the loaded services act only after the engine has handled the same event.
 * onCreate gives the manager the engine's GL view before calling init with the activity.
 * AppActivityTest shows that init leaves each loaded service holding this activity as its context.
 */
package cn.com.priberix.haijiyunci;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start: the engine's activity, joined to ServiceManager, which loads the services in
 * assets/service.json and receives every activity event that it dispatches.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The engine's own onCreate has to run before its GL view is read on the next line.
        super.onCreate(savedInstanceState);
        // The view is handed over before init, so the manager already holds it when the services
        // are loaded on the following line.
        ServiceManager.getInstance().initWithView(getGLSurfaceView(), this);
        ServiceManager.getInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ServiceManager.getInstance().dispatchStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceManager.getInstance().dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServiceManager.getInstance().dispatchPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ServiceManager.getInstance().dispatchStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ServiceManager.getInstance().dispatchRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Services hear destroy last of all. AppActivityTest expects "destroy" after every other
        // event it drives.
        ServiceManager.getInstance().dispatchDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ServiceManager.getInstance().dispatchNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ServiceManager.getInstance().dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ServiceManager.getInstance().dispatchConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The engine handles the back key before any service is told of it.
        ServiceManager.getInstance().dispatchBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ServiceManager.getInstance().dispatchSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ServiceManager.getInstance().dispatchRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is passed on unchanged. The Utils and LocalPushService tests show the
        // manager using it to find the callback registered through requestPermissionsWithCallback.
        ServiceManager.getInstance().dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
