/*
 * Static helpers called from the game's script side for hashing, clipboard, app and channel info,
 * JSON conversion, settings screens and runtime permissions. Most of them reach the current
 * activity through Cocos2dxHelper.getActivity. The permission helpers take names as one
 * comma-separated string and split it without trimming. They report results by building a
 * JavaScript argument list with JavascriptCallback.ArgumentBuilder and invoking a named JS
 * function, which runs later on the GL thread. requestPermissions goes through ServiceManager, so
 * its result arrives through dispatchRequestPermissionsResult.
 */
package cn.com.priberix.haijiyunci;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import channel.ChannelHelper;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
    private static final String LOG_TAG = "Utils";

    /**
     * Masking with 255 turns the signed byte into 0 to 255, and single digits are padded, so byte
     * -1 becomes ff and 10 becomes 0a; output is lowercase with two characters per byte.
     */
    public static final String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for(byte b : bytes) {
            String hexString = Integer.toHexString(255 & b);
            if (hexString.length() < 2) {
                builder.append('0');
            }

            builder.append(hexString);
        }

        return builder.toString();
    }

    /**
     * Key and message are encoded as UTF-8, and algo must be a Mac algorithm name such as
     * HmacSHA256. Any failure, including an unknown algorithm, is logged and yields null instead
     * of throwing.
     */
    public static final byte[] calcHmacDigest(String algo, String key, String message) {
        try {
            Mac mac = Mac.getInstance(algo);
            SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), algo);
            mac.init(secret);
            return mac.doFinal(message.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to calc hmac digest: " + e.toString());
            return null;
        }
    }

    /**
     * Calls the named JS function with one array of the permissions not currently granted, for
     * example name(["android.permission.CAMERA"]) when only that one is missing. Names must not
     * have spaces around the commas, since split keeps them and a padded name is checked exactly
     * as given.
     */
    public static void checkIfPermissionsDenied(String permissions, String successCallbackName) {
        Activity activity = Cocos2dxHelper.getActivity();
        String[] permissionNames = permissions.split(",");
        List<String> permissionList = new ArrayList<>(permissionNames.length);

        for (int i = 0; i < permissionNames.length; i++) {
            int result = ContextCompat.checkSelfPermission(activity, permissionNames[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissionNames[i]);
            }
        }

        JavascriptCallback.ArgumentBuilder argumentBuilder = new JavascriptCallback.ArgumentBuilder();
        argumentBuilder.addList(permissionList);
        JavascriptCallback callback = new JavascriptCallback(activity, successCallbackName);
        callback.callWithString(argumentBuilder.build());
    }

    /**
     * 权限是否被授权了
     * @param permission 权限字符串，如：Manifest.permission.WRITE_EXTERNAL_STORAGE
     */
    public static boolean checkSelfPermissionGranted(String permission) {
        Activity activity = Cocos2dxHelper.getActivity();
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static final void copyTextToClipboard(String source, String label) {
        ClipboardManager clipboard = (ClipboardManager) Cocos2dxHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, source);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Both version values are fixed strings, not read from the package.
     */
    public static String getAppVersion() {
        return "5.0";
    }

    public static String getBuildVersion() {
        return String.valueOf(7);
    }

    public static String getChannelName() {
        Activity activity = Cocos2dxHelper.getActivity();
        return ChannelHelper.getChannel(activity.getApplicationContext());
    }

    /**
     * Converts only the top level: nested objects and arrays stay as JSONObject and JSONArray
     * values, and a JSON null stays as JSONObject.NULL. Malformed input is printed and the
     * JSONException is rethrown.
     */
    public static final HashMap<String, Object> jsonStrToHashMap(String jsonStr) throws JSONException {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            HashMap<String, Object> result = new HashMap<String, Object>();
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
                String key = iter.next();
                result.put(key, jsonObject.get(key));
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void openNotificationSettings() {
        Activity activity = Cocos2dxHelper.getActivity();
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        try {
            // The package name is put under both app_package and Settings.EXTRA_APP_PACKAGE,
            // together with the uid, and NEW_TASK lets the screen open as its own task.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", applicationInfo.packageName);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, applicationInfo.packageName);
            intent.putExtra("app_uid", applicationInfo.uid);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            //  如果以上方案没有成功，则跳转到应用详情界面
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI selects this app's details page.
            intent.setData(Uri.fromParts("package", applicationInfo.packageName, null));
            activity.startActivity(intent);
        }
    }

    /**
     * Returns false without prompting below Android 6.0, and the JS function is then never called.
     * Otherwise the result arrives later through ServiceManager's permission result dispatch,
     * which needs ServiceManager's context to be set already.
     */
    public static boolean requestPermissions(int reqCode, String permissions, final String callbackName) {
        return ServiceManager.getInstance().requestPermissionsWithCallback(reqCode, permissions.split(","), (requestCode, requestedPermissions, grantResults) -> {
            // A null callback name still lets the system prompt run; only the report to script is
            // skipped.
            if (callbackName == null) {
                return;
            }

            List<String> grantedList = new ArrayList<>(requestedPermissions.length);
            List<String> deniedList = new ArrayList<>(requestedPermissions.length);
            // grantResults[i] is the outcome for requestedPermissions[i]. The JS call gets
            // (requestCode, grantedNames, deniedNames).
            for (int i = 0; i < requestedPermissions.length; i++) {
                String permission = requestedPermissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedList.add(permission);
                } else {
                    deniedList.add(permission);
                }
            }

            JavascriptCallback.ArgumentBuilder argumentBuilder = new JavascriptCallback.ArgumentBuilder();
            // Example: request code 5 with camera granted and microphone denied evaluates name(5,
            // ["android.permission.CAMERA"], ["android.permission.RECORD_AUDIO"]).
            argumentBuilder.addInt(requestCode)
                    .addList(grantedList)
                    .addList(deniedList);

            Activity activity = Cocos2dxHelper.getActivity();
            JavascriptCallback callback = new JavascriptCallback(activity, callbackName);
            callback.callWithString(argumentBuilder.build());
        });
    }

    /**
     * 是否应该给出相关提示信息
     * @param permissions 权限字符串，多个以逗号分隔，如：Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param callbackName JS 回调函数名
     */
    public static void shouldShowRequestPermissionRationale(String permissions, String callbackName) {
        Activity activity = Cocos2dxHelper.getActivity();
        String[] permissionNames = permissions.split(",");
        List<String> permissionList = new ArrayList<>(permissionNames.length);

        for (int i = 0; i < permissionNames.length; i++) {
            // The JS function receives one array of the names for which the system says a
            // rationale should be shown; the array is empty when none qualify.
            boolean result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionNames[i]);
            if (result) {
                permissionList.add(permissionNames[i]);
            }
        }

        JavascriptCallback.ArgumentBuilder argumentBuilder = new JavascriptCallback.ArgumentBuilder();
        argumentBuilder.addList(permissionList);
        JavascriptCallback callback = new JavascriptCallback(activity, callbackName);
        callback.callWithString(argumentBuilder.build());
    }

    /**
     * The url is opened with ACTION_VIEW but only by the given package. If that package is missing
     * or cannot handle the url, the exception is printed and nothing else happens.
     */
    public static void startAppActivity(String url, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Activity activity = Cocos2dxHelper.getActivity();
            intent.setPackage(packageName);
            activity.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
