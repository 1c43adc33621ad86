/*
 * Stand-in for the JVerification one-click login SDK (cn.jiguang.verifysdk.api), which is not
 * served anywhere reachable. It is a sign-in service and is not rebuilt: no carrier is asked and
 * no page is shown. Each call writes itself to the log under this class's tag and answers through
 * the listener that it is handed, with a code (0 for success, 1 otherwise) and a message worked
 * out from what it was given.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JVerificationInterface {
    private static final String TAG = "JVerificationInterface";
    private static final String NOT_INITIALISED = "sdk not initialised";
    private static boolean initSuccess = false;

    private static void log(String call) {
        Log.i(TAG, call);
    }

    public static void setDebugMode(boolean enabled) {
        log("setDebugMode " + enabled);
    }

    public static void setLocationEanable(Context context, boolean enabled) {
        log("setLocationEanable " + enabled);
    }

    public static void init(Context context, int timeout, JVerificationConfig config, ResultListener listener) {
        String appKey = config.getjAppKey();
        log("init " + appKey + " timeout " + timeout);
        initSuccess = appKey != null && !appKey.isEmpty();
        listener.onResult(initSuccess ? 0 : 1, initSuccess ? "init success" : "app key is empty");
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        return initSuccess;
    }

    public static boolean checkSmsEnable(Context context) {
        return initSuccess;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        log("preLogin timeout " + timeout);
        listener.onResult(initSuccess ? 0 : 1, initSuccess ? "pre-login done" : NOT_INITIALISED, settings("timeout", timeout));
    }

    public static void loginAuth(Context context, LoginSettings settings, VerifyCallback callback) {
        log("loginAuth timeout " + settings.getTimeout());
        if (initSuccess && settings.getAuthPageEventListener() != null) {
            settings.getAuthPageEventListener().onEvent(1, "auth page shown");
        }
        callback.onResult(initSuccess ? 0 : 1, initSuccess ? "login authorised" : NOT_INITIALISED, "",
                settings("auto_finish", settings.isAutoFinish()));
    }

    public static void smsLoginAuth(Context context, boolean animated, int timeout, SmsListener listener) {
        log("smsLoginAuth timeout " + timeout);
        listener.onResult(initSuccess ? 0 : 1, initSuccess ? "sms login done" : NOT_INITIALISED, "");
    }

    public static void dismissLoginAuthActivity(boolean animated, ResultListener listener) {
        log("dismissLoginAuthActivity " + animated);
        listener.onResult(0, animated ? "dismissed with animation" : "dismissed");
    }

    public static void clearPreLoginCache() {
        log("clearPreLoginCache");
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        log("setCustomUIWithConfig " + config);
    }

    private static JSONObject settings(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            return null;
        }
    }
}
