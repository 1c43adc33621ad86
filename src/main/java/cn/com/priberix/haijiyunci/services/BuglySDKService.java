/*
 * Exposes Bugly crash reporting and logging as static calls, backed by one registered instance.
 * init(Context) stores the instance whose context the static methods read, so it must run before
 * them, and initWithAppId also requires that context to be an Activity. initWithAppId moves to the
 * UI thread, builds an optional UserStrategy from a JSON config, starts CrashReport and only then
 * sets sdk_inited. postException reports nothing until that flag is set, while the user data, tag
 * and log methods call Bugly directly without checking it.
 */
package cn.com.priberix.haijiyunci.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.com.priberix.haijiyunci.BaseSdkService;
import cn.com.priberix.haijiyunci.Utils;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class BuglySDKService extends BaseSdkService{
    private static final String LOG_TAG = "BuglySDKService";
    /**
     * Set by init; every static method that needs a context reads it through this field.
     */
    private static BuglySDKService instance = null;

    /**
     * Written inside the UI-thread runnable of initWithAppId, so it stays false until that
     * runnable has run, not merely until initWithAppId returns.
     */
    private boolean sdk_inited = false;

    public static void postException(int category, String name, String reason, String stack_trace) {
        postException(category, name, reason, stack_trace, null);
    }

    /**
     * Calls made before initialization completes are dropped without any logging; the optional map
     * goes to Bugly as extra data for the report.
     */
    public static void postException(int category, String name, String reason, String stack_trace, Map<String, String> map){
        if (instance.sdk_inited) {
            Log.d(LOG_TAG, "Post exception category = " + category + ", name = " + name + ", reason = " + reason);
            CrashReport.postException(category, name, reason, stack_trace, map);
        }
    }

    public static void addUserData(String key, String value) {
        CrashReport.putUserData(getAppContext(), key, value);
    }

    public static void enableBugly(boolean isEnable) {
        CrashReport.enableBugly(isEnable);
    }

    private static Context getAppContext() {
        return instance.getContext().getApplicationContext();
    }

    public static void initWithAppId(String appId, boolean isDebug, String config) {
        ((Activity)instance.getContext()).runOnUiThread(() -> {
            Context context = getAppContext();
            CrashReport.UserStrategy strategy = null;
            // A null, empty or unparsable config leaves strategy null, and that null is what
            // initCrashReport receives.
            if (config != null && !config.isEmpty()) {
                HashMap<String, Object> map = null;
                try {
                    // A parse failure is only logged; map stays null and no strategy is built.
                    map = Utils.jsonStrToHashMap(config);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, String.format(Locale.ENGLISH, "Failed to decode jsonConfig: %s", config));
                }
                if (map != null) {
                    strategy = new CrashReport.UserStrategy(context);
                    if (map.containsKey("device_id")) strategy.setDeviceID(map.get("device_id").toString());
                    if (map.containsKey("device_model")) strategy.setDeviceModel(map.get("device_model").toString());
                    if (map.containsKey("app_channel")) strategy.setAppChannel(map.get("app_channel").toString());
                    if (map.containsKey("app_version")) strategy.setAppVersion(map.get("app_version").toString());
                    // Whenever a strategy is built, the package name comes from the context rather
                    // than from the config.
                    strategy.setAppPackageName(context.getPackageName());
                    // Values are cast directly, so report_delay must decode to an Integer and each
                    // enable_ key to a Boolean, otherwise a ClassCastException is thrown on the UI
                    // thread and initialization does not complete.
                    if (map.containsKey("report_delay")) strategy.setAppReportDelay(((Integer)map.get("report_delay")));
                    if (map.containsKey("enable_cache_anr")) strategy.setEnableCatchAnrTrace(((Boolean)map.get("enable_cache_anr")));
                    if (map.containsKey("enable_anr_crash_monitor")) strategy.setEnableANRCrashMonitor(((Boolean)map.get("enable_anr_crash_monitor")));
                    if (map.containsKey("enable_user_info")) strategy.setEnableUserInfo(((Boolean)map.get("enable_user_info")));
                    if (map.containsKey("enable_native_crash_monitor")) strategy.setEnableNativeCrashMonitor(((Boolean)map.get("enable_native_crash_monitor")));
                }
            }
            // Both calls take isDebug, so the development-device flag and the SDK debug mode are
            // set together.
            CrashReport.setIsDevelopmentDevice(context, isDebug);
            CrashReport.initCrashReport(context, appId, isDebug, strategy);

            instance.sdk_inited = true;
        });
    }

    public static void logDebug(String tag, String log) {
        // A null tag falls back to LOG_TAG; the same rule holds for each log level below.
        if (tag == null) tag = LOG_TAG;
        BuglyLog.d(tag, log);
    }

    public static void logError(String tag, String log) {
        if (tag == null) tag = LOG_TAG;
        BuglyLog.e(tag, log);
    }

    public static void logInfo(String tag, String log) {
        if (tag == null) tag = LOG_TAG;
        BuglyLog.i(tag, log);
    }

    public static void logVerbose(String tag, String log) {
        if (tag == null) tag = LOG_TAG;
        BuglyLog.v(tag, log);
    }

    public static void logWarn(String tag, String log) {
        if (tag == null) tag = LOG_TAG;
        BuglyLog.w(tag, log);
    }

    public static void removeUserData(String key) {
        CrashReport.removeUserData(getAppContext(), key);
    }

    public static void setAppVersion(String version) {
        CrashReport.setAppVersion(getAppContext(), version);
    }

    public static void setSceneTag(int tag) {
        CrashReport.setUserSceneTag(getAppContext(), tag);
    }

    public static void setUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    @Override
    public void init(Context context) {
        super.init(context);

        // Registers this object for the static methods; a later init replaces it.
        instance = this;
    }
}
