/*
 * Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), which is not served
 * anywhere reachable, and whose analytics server can't be had. Each call writes what it would
 * send, with its arguments, to the log under this class's tag. getShortUrl answers with a link
 * made from its params; there is no deferred link to give here.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class TalkingDataSDK {
    private static final String TAG = "TalkingDataSDK";
    private static final String SHORT_URL_BASE = "https://td.short/";

    private static void send(String call, Object... args) {
        Log.i(TAG, call + " " + Arrays.toString(args));
    }

    public static void setConfig(TalkingDataSDKConfig config) {
        send("setConfig", config);
    }

    public static void initSDK(Context context, String appId, String channelId, String custom) {
        send("initSDK", appId, channelId, custom);
    }

    public static void startA(Context context) {
        send("startA");
    }

    /**
     * Only the switch is logged here; no handler for uncaught exceptions is installed, unlike
     * TalkingData, which reports the app's crashes when this is turned on.
     */
    public static void setReportUncaughtExceptions(boolean enabled) {
        send("setReportUncaughtExceptions", enabled);
    }

    public static String getDeferredLink(Context context) {
        send("getDeferredLink");
        return null;
    }

    public static void getShortUrl(Map<String, Object> params, ShortUrlCallback callback) {
        send("getShortUrl", params);
        // TalkingData gets the short link from its own service, but here it is made locally and
        // handed to the callback before this method returns. The params are first copied into a
        // TreeMap, so the same entries in any order give the same text, and that text's hash goes
        // on the base in hex.
        callback.onShortUrl(SHORT_URL_BASE + Integer.toHexString(new TreeMap<>(params).toString().hashCode()));
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> params, Map<String, Object> values) {
        send("onEvent", eventId, params, values);
    }

    public static void onPageBegin(Context context, String pageName) {
        send("onPageBegin", pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        send("onPageEnd", pageName);
    }

    public static void onFavorite(String category, String content) {
        send("onFavorite", category, content);
    }

    public static void onFavorite(String category, String content, Map<String, Object> params) {
        send("onFavorite", category, content, params);
    }

    public static void onGuideFinished(String profileId, String content) {
        send("onGuideFinished", profileId, content);
    }

    public static void onLevelPass(String profileId, String levelId) {
        send("onLevelPass", profileId, levelId);
    }

    public static void onLogin(String profileId, TalkingDataProfile profile) {
        send("onLogin", profileId, profile);
    }

    public static void onLogin(String profileId, TalkingDataProfile profile, Map<String, Object> params) {
        send("onLogin", profileId, profile, params);
    }

    public static void onRegister(String profileId, TalkingDataProfile profile, String type) {
        send("onRegister", profileId, profile, type);
    }

    public static void onRegister(String profileId, TalkingDataProfile profile, String type, Map<String, Object> params) {
        send("onRegister", profileId, profile, type, params);
    }

    public static void onProfileUpdate(TalkingDataProfile profile) {
        send("onProfileUpdate", profile);
    }

    public static void onPay(String orderId, String item, int amount, String currencyType, String payType, String iapName, int iapCount) {
        send("onPay", orderId, item, amount, currencyType, payType, iapName, iapCount);
    }

    public static void onShare(String shareType, String targetId) {
        send("onShare", shareType, targetId);
    }

    public static void onShare(String shareType, String targetId, Map<String, Object> params) {
        send("onShare", shareType, targetId, params);
    }

    public static void onReceiveDeepLink(String url) {
        send("onReceiveDeepLink", url);
    }
}
