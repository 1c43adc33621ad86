package cn.com.priberix.haijiyunci;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * A service listed in assets/service.json. ServiceManager creates it, calls init with the
 * activity and forwards the activity's events to the hooks below, which do nothing unless a
 * service overrides them.
 */
public abstract class BaseSdkService {
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean requestPermissions(int requestCode, String[] permissions, ServiceManager.PermissionCallback callback) {
        return ServiceManager.getInstance().requestPermissionsWithCallback(requestCode, permissions, callback);
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onRestart() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
