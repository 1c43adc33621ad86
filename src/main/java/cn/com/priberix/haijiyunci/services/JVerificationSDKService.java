/*
 * Bridges a JavaScript-driven game layer to the JVerification login SDK through static methods.
 * start parses a JSON config, sets the debug and location options and initializes the SDK with the
 * app key; preLogin, loginAuth, smsLoginAuth and dismissLogin then drive the login flow. SDK
 * results are forwarded to a named JavaScript callback as an argument string built with
 * JavascriptCallback.ArgumentBuilder. configView turns a JSON object into a JVerifyUIConfig,
 * mostly by calling builder methods through reflection. JSON and reflection failures go to
 * BuglySDKService.postException instead of propagating, and the activity and context come from
 * Cocos2dxHelper.
 */
package cn.com.priberix.haijiyunci.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.com.priberix.haijiyunci.BaseSdkService;
import cn.com.priberix.haijiyunci.JavascriptCallback;
import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationConfig;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.PrivacyBean;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JVerificationSDKService extends BaseSdkService {
    private static final String LOG_TAG = "JVerificationSDKService";

    private static JVerificationSDKService instance = null;

    /**
     * Each config key names a builder method and its value holds the argument or arguments. Three
     * keys carry structured values and are handled explicitly; every other key is dispatched by
     * the Java type org.json decoded for its value. A caught JSON or reflection exception ends the
     * whole method, so later keys are not applied and setCustomUIWithConfig is not reached.
     */
    private static void configView(String config) {
        try {
            JSONObject jobj = new JSONObject(config);
            JVerifyUIConfig.Builder uiConfigBuilder = new JVerifyUIConfig.Builder();
            Iterator<String> keys = jobj.keys();
            while(keys.hasNext()){
                String key = keys.next();
                if (!(jobj.has(key))) {
                    Log.e(LOG_TAG, "Method " + key + " not found!");
                    continue;
                }
                if (key.equals("setPrivacyNameAndUrlBeanList")) {
                    // The value must be an array of string arrays, turned into PrivacyBean objects
                    // by makePrivacyBeanList.
                    JSONArray privacy_arr = jobj.getJSONArray(key);
                    ArrayList<PrivacyBean> list = makePrivacyBeanList(privacy_arr);
                    uiConfigBuilder.setPrivacyNameAndUrlBeanList(list);
                    continue;
                }
                if (key.equals("setSmsPrivacyBeanList")) {
                    JSONArray arr = jobj.getJSONArray(key);
                    ArrayList<PrivacyBean> list = makePrivacyBeanList(arr);
                    uiConfigBuilder.setSmsPrivacyBeanList(list);
                    continue;
                }
                if (key.equals("setSmsGetVerifyCodeDialog")) {
                    JSONArray arr = jobj.getJSONArray(key);
                    // Expects a three-element array: a boolean, the toast text and the duration
                    // handed to Toast.makeText, for example [true, "Sent", 0].
                    uiConfigBuilder.setSmsGetVerifyCodeDialog(arr.getBoolean(0), Toast.makeText(getApplicationContext(), arr.getString(1), arr.getInt(2)));
                    continue;
                }
                // Remaining keys are builder method names, invoked by reflection with the value's type
                Object value = jobj.get(key);
                // org.json decodes whole numbers that fit an int as Integer and larger ones as
                // Long, so each case picks the matching primitive overload.
                if (value instanceof Integer) {
                    JVerifyUIConfig.Builder.class.getMethod(key, int.class).invoke(uiConfigBuilder, (int)value);
                }
                else if (value instanceof Long) {
                    JVerifyUIConfig.Builder.class.getMethod(key, long.class).invoke(uiConfigBuilder, (long)value);
                }
                else if (value instanceof Number) {
                    JVerifyUIConfig.Builder.class.getMethod(key, int.class).invoke(uiConfigBuilder, ((Number)value).intValue());
                }
                else if (value instanceof Boolean) {
                    JVerifyUIConfig.Builder.class.getMethod(key, boolean.class).invoke(uiConfigBuilder, (boolean)value);
                }
                else if (value instanceof String) {
                    // Hex strings such as 0xAARRGGBB are passed as int colors
                    final String pattern = "0[xX][0-9A-Fa-f]{8}";
                    // Exactly eight hex digits must follow the prefix; parseUnsignedInt lets
                    // values above Integer.MAX_VALUE wrap, so "0xFF000000" becomes the int
                    // -16777216.
                    if (((String)value).matches(pattern)) {
                        JVerifyUIConfig.Builder.class.getMethod(key, int.class).invoke(uiConfigBuilder, Integer.parseUnsignedInt(value.toString().substring(2), 16));
                    }
                    else {
                        // Any other string, including a shorter hex such as 0xFFFFFF, goes to a
                        // String overload.
                        JVerifyUIConfig.Builder.class.getMethod(key, String.class).invoke(uiConfigBuilder, value.toString());
                    }
                }
                else if (value instanceof JSONArray) {
                    // A JSON array supplies several arguments. Parameter types are taken from each
                    // element's runtime class, so the builder method must be declared with those
                    // exact classes; an element 5 matches an Integer parameter, not int. Values
                    // that are nested objects or JSON null match no branch and are skipped.
                    JSONArray arr = (JSONArray)value;
                    Class<?>[] types = new Class<?>[arr.length()];
                    Object[] args = new Object[arr.length()];
                    for (int i = 0; i < arr.length(); ++i) {
                        args[i] = arr.get(i);
                        types[i] = args[i].getClass();
                    }
                    JVerifyUIConfig.Builder.class.getMethod(key, types).invoke(uiConfigBuilder, args);
                }
            }
            // Applies the accumulated UI config only once every key has been processed without an
            // exception.
            JVerificationInterface.setCustomUIWithConfig(uiConfigBuilder.build());
        }
        catch (JSONException e) {
            // Each caught failure is reported with category 1 and the name JavaError, which has an
            // effect only after Bugly is initialized.
            BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    public static void configView(String callback, String config) {
        // Runs the UI configuration on the UI thread, then invokes the callback with no arguments;
        // the callback fires even when configView hit an exception, because those are caught
        // inside it.
        getActivity().runOnUiThread(() -> {
            configView(config);
            if (callback != null && !callback.isEmpty()) {
                JavascriptCallback jsCallback = new JavascriptCallback(getActivity(), callback);
                jsCallback.call();
            }
        });
    }

    public static void clearPreLoginCache() {
        JVerificationInterface.clearPreLoginCache();
    }

    public static void dismissLogin(String callback, boolean isAnim) {
        // The result code and message reach JavaScript only when a callback name is given.
        JVerificationInterface.dismissLoginAuthActivity(isAnim, (code, msg) -> {
            Log.i(LOG_TAG, "JVerification dismiss login: " + code + ", " + msg);
            if (callback != null && !callback.isEmpty()) {
                JavascriptCallback jsCallback = new JavascriptCallback(getActivity(), callback);
                jsCallback.callWithString(
                        new JavascriptCallback.ArgumentBuilder().addInt(code).addString(msg).build());
            }
        });
    }

    private static Activity getActivity() {
        return Cocos2dxHelper.getActivity();
    }

    private static Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public static boolean isSupportSms() {
        return JVerificationInterface.checkSmsEnable(getActivity());
    }

    public static boolean isSupportVerify() {
        return JVerificationInterface.checkVerifyEnable(getActivity());
    }

    public static void loginAuth(String callback, String config) {
        try {
            JSONObject jconfig = new JSONObject(config);
            LoginSettings loginSettings = new LoginSettings();
            // Missing keys default to auto_finish true and timeout 8888.
            boolean isAutoFinish = jconfig.has("auto_finish") ? jconfig.getBoolean("auto_finish") : true;
            loginSettings.setAutoFinish(isAutoFinish);
            int timeout = jconfig.has("timeout") ? jconfig.getInt("timeout") : 8888;
            loginSettings.setTimeout(timeout);
            // One callback object serves both listeners, and the first argument tells them apart:
            // 0 for auth page events, 1 for the final login result with operator and JSON data.
            JavascriptCallback jsCallback = new JavascriptCallback(getActivity(), callback);
            loginSettings.setAuthPageEventListener(new AuthPageEventListener() {
                @Override
                public void onEvent(int code, String msg) {
                    Log.i(LOG_TAG, "loginAuth:AuthPageEvent: " + code + ", " + msg);
                    String argv0 = new JavascriptCallback.ArgumentBuilder()
                            .addInt(0)
                            .addInt(code).addString(msg).build();
                    jsCallback.callWithString(argv0);
                }
            });

            JVerificationInterface.loginAuth(getActivity(), loginSettings, (code, msg, operator, jobj) -> {
                Log.i(LOG_TAG, "loginAuth:VerifyCallback: " + code + ", " + msg + ", " + operator + ", " + jobj);
                jsCallback.callWithString(new JavascriptCallback.ArgumentBuilder()
                        .addInt(1)
                        .addInt(code).addString(msg).addString(operator).addJson(jobj).build());
            });
        }
        catch (JSONException e) {
            BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * Each element must itself be an array of at least three strings; anything else throws
     * JSONException to the caller. An empty array yields an empty list.
     */
    private static ArrayList<PrivacyBean> makePrivacyBeanList(JSONArray privacy_arr) throws JSONException {
        ArrayList<PrivacyBean> list = new ArrayList<>();
        for(int i=0;i<privacy_arr.length();i++) {
            JSONArray p = privacy_arr.getJSONArray(i);
            PrivacyBean item = new PrivacyBean(p.getString(0), p.getString(1), p.getString(2));
            list.add(item);
        }
        return list;
    }

    /**
     * The callback receives code, message and the SDK's JSON object; timeout is passed through
     * unchanged.
     */
    public static void preLogin(String callback, int timeout) {
        JVerificationInterface.preLogin(
                getActivity(),
                timeout,
                (code, msg, jobj) ->
                        new JavascriptCallback(getActivity(), callback).callWithString(new JavascriptCallback.ArgumentBuilder()
                                .addInt(code)
                                .addString(msg)
                                .addJson(jobj)
                                .build()));
    }

    public static void smsLoginAuth(String callback, boolean isAnim, int timeout) {
        // The callback, when named, receives code, message and phone in that order.
        JVerificationInterface.smsLoginAuth(getActivity(), isAnim, timeout, (code, msg, phone) -> {
            Log.d(LOG_TAG, "JVerification sms login: " + code + ", " + msg + ", " + phone);
            if (callback != null && !callback.isEmpty()) {
                JavascriptCallback jsCallback = new JavascriptCallback(getActivity(), callback);
                jsCallback.callWithString(new JavascriptCallback.ArgumentBuilder()
                        .addInt(code)
                        .addString(msg)
                        .addString(phone)
                        .build());
            }
        });
    }

    /**
     * The returned value is isInitSuccess read right after init is called, while the init listener
     * separately reports its code and message to the callback. app_key is required: without it
     * getString throws, the error is reported to Bugly and false is returned.
     */
    public static boolean start(String callback, String config) {
        try {
            JSONObject jconfig = new JSONObject(config);
            boolean isDebug = jconfig.has("debug_mode") ? jconfig.getBoolean("debug_mode") : false;
            JVerificationInterface.setDebugMode(isDebug);

            // 设置是否允许 sdk 获取位置信息
            boolean enableLocation = jconfig.has("with_loc") ? jconfig.getBoolean("with_loc") : false;
            JVerificationInterface.setLocationEanable(getActivity(), enableLocation);

            JVerificationConfig jverif_config = new JVerificationConfig();
            jverif_config.setjAppKey(jconfig.getString("app_key"));

            // Defaults to 8888 when timeout is absent, as in loginAuth.
            int timeout = jconfig.has("timeout") ? jconfig.getInt("timeout") : 8888;
            JVerificationInterface.init(getApplicationContext(), timeout, jverif_config, (code, msg) -> {
                Log.i(LOG_TAG, "JVerification init result: code = " + code + ", msg = " + msg);
                if (callback != null && !callback.isEmpty()) {
                    JavascriptCallback jsCallback = new JavascriptCallback(getActivity(), callback);
                    jsCallback.callWithString(
                            new JavascriptCallback.ArgumentBuilder().addInt(code).addString(msg).build());
                }
            });
            boolean success = JVerificationInterface.isInitSuccess();
            Log.i(LOG_TAG, "JVerification init " + (success ? "succeed" : "failed"));
            return success;
        }
        catch (JSONException e) {
            BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void init(Context context) {
        super.init(context);

        // Registers this object; the static methods here obtain their activity from Cocos2dxHelper
        // rather than from this instance.
        instance = this;
    }
}
