/*
 * Loads SDK service objects named in the service.json asset and forwards Android activity
 * lifecycle, intent, configuration and permission events to each of them in list order.
 * initWithView must run first: it stores the context, builds the list through loadServices and
 * hands every service the GL view. init then passes the context to each service, and the dispatch
 * methods expect the list to exist. Permission requests made through
 * requestPermissionsWithCallback register a callback by request code, and
 * dispatchRequestPermissionsResult routes a matching result to that callback instead of to the
 * services.
 */
package cn.com.priberix.haijiyunci;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceManager {
    private List<BaseSdkService> listeners;
    private Context context = null;
    private static ServiceManager instance;
    /**
     * Callbacks stay registered after use, so a later result with the same request code reaches
     * the same callback again.
     */
    private HashMap<Integer, ServiceManager.PermissionCallback> permissionCallbacks = new HashMap<>();

    public static ServiceManager getInstance() {
        if (ServiceManager.instance == null) {
            ServiceManager.instance = new ServiceManager();
        }

        return ServiceManager.instance;
    }

    /**
     * Lines are appended without their line breaks, which does not affect JSON parsing; if reading
     * fails, the partial text is discarded and an empty string is returned.
     */
    private String readAsset(Context context, String filename) {
        StringBuilder buf = new StringBuilder();
        AssetManager assetManager = context.getAssets();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(filename)))) {

            String str;
            while((str = reader.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            buf.delete(0,buf.length());
        }

        return buf.toString().trim();
    }

    public void init(Context context) {
        this.context = context;

        for (BaseSdkService service : this.listeners) {
            service.init(context);
        }

    }

    /**
     * Expects a root object whose android array lists fully qualified class names, each with a
     * public no-argument constructor, and instantiates them in array order. Any exception ends the
     * loop but keeps the services built so far: if the second of three names cannot be loaded, the
     * list holds only the first. An unreadable or empty asset yields an empty list.
     */
    public void loadServices() {
        List<BaseSdkService> serviceList = new ArrayList<>();

        try {
            String content = this.readAsset(this.context, "service.json");
            JSONObject jsonRoot = new JSONObject(content);
            JSONArray jsonArray = jsonRoot.getJSONArray("android");
            if (jsonArray == null) {
                return;
            }

            int N = jsonArray.length();

            Class cls;
            for(int i = 0; i < N; ++i) {
                cls = Class.forName(jsonArray.getString(i));
                // The class must extend BaseSdkService; otherwise the cast throws and loading
                // stops at this entry.
                BaseSdkService service = (BaseSdkService)cls.newInstance();
                serviceList.add(service);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.listeners = serviceList;
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseSdkService service : this.listeners) {
            service.onActivityResult(requestCode, resultCode, data);
        }

    }

    public void dispatchBackPressed() {
        for (BaseSdkService service : this.listeners) {
            service.onBackPressed();
        }

    }

    public void dispatchConfigurationChanged(Configuration newConfig) {
        for (BaseSdkService service : this.listeners) {
            service.onConfigurationChanged(newConfig);
        }

    }

    public void dispatchDestroy() {
        for (BaseSdkService service : this.listeners) {
            service.onDestroy();
        }

    }

    public void dispatchNewIntent(Intent intent) {
        for (BaseSdkService service : this.listeners) {
            service.onNewIntent(intent);
        }

    }

    public void dispatchPause() {
        for (BaseSdkService service : this.listeners) {
            service.onPause();
        }

    }

    public void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // The logging loop relies on grantResults having one entry per permission name, as the
        // platform delivers it.
        for(int i = 0; i < permissions.length; ++i) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            Log.i("ServiceManager", "Permission " + permissions[i] + (granted ? " GRANTED" : " DENIED"));
        }

        ServiceManager.PermissionCallback callback = this.permissionCallbacks.get(requestCode);
        // A registered callback takes the result exclusively; the services only see request codes
        // that have no callback.
        if (callback != null) {
            callback.onResult(requestCode, permissions, grantResults);
        } else {
            for (BaseSdkService service : this.listeners) {
                service.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void dispatchRestart() {
        for (BaseSdkService service : this.listeners) {
            service.onRestart();
        }

    }

    public void dispatchRestoreInstanceState(Bundle savedInstanceState) {
        for (BaseSdkService service : this.listeners) {
            service.onRestoreInstanceState(savedInstanceState);
        }

    }

    public void dispatchResume() {
        for (BaseSdkService service : this.listeners) {
            service.onResume();
        }

    }

    public void dispatchSaveInstanceState(Bundle outState) {
        for (BaseSdkService service : this.listeners) {
            service.onSaveInstanceState(outState);
        }

    }

    public void dispatchStart() {
        for (BaseSdkService service : this.listeners) {
            service.onStart();
        }

    }

    public void dispatchStop() {
        for (BaseSdkService service : this.listeners) {
            service.onStop();
        }

    }

    /**
     * Returns false below Android 6.0 without registering the callback; otherwise the stored
     * context must be an Activity. A null callback leaves in place any callback already registered
     * for that code.
     */
    public boolean requestPermissionsWithCallback(int requestCode, String[] permissions, ServiceManager.PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (callback != null) {
                this.permissionCallbacks.put(requestCode, callback);
            }

            ((Activity)this.context).requestPermissions(permissions, requestCode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the services before handing out the view, so this must precede init and every dispatch
     * call.
     */
    public void initWithView(GLSurfaceView view, Context context) {
        this.context = context;
        this.loadServices();

        for (BaseSdkService service : this.listeners) {
            service.setGLSurfaceView(view);
        }

    }

    public interface PermissionCallback {
        void onResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
