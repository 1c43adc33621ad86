/*
 * Connects script calls to the TalkingData analytics SDK. The static entry points take JSON
 * strings, turn them into maps with Utils.jsonStrToHashMap or into profiles with parseProfile, and
 * forward them to the matching TalkingDataSDK call. Parse errors go to
 * BuglySDKService.postException. The methods with an optional map (favorite, login, register,
 * share) then repeat the call without it. Every static method reaches the context through
 * instance, so init must run first, and deep links from onNewIntent go to the callback set by
 * setDeepLinkCallback.
 */
package cn.com.priberix.haijiyunci.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.priberix.haijiyunci.BaseSdkService;
import cn.com.priberix.haijiyunci.JavascriptCallback;
import cn.com.priberix.haijiyunci.Utils;

import com.tendcloud.tenddata.TalkingDataGender;
import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataProfileType;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.tendcloud.tenddata.TalkingDataSDKConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkingDataSDKService extends BaseSdkService {
    private static final String LOG_TAG = "TalkingDataSDKService";
    private static TalkingDataSDKService instance;
    /**
     * Null until setDeepLinkCallback runs; until then onNewIntent does nothing.
     */
    private JavascriptCallback deepLinkCallback = null;

    public static final void enableExceptionCapture(boolean enabled) {
        TalkingDataSDK.setReportUncaughtExceptions(enabled);
    }

    private static Context getAppContext() {
        return instance.getContext().getApplicationContext();
    }

    public static final String getDeferredLink() {
        return TalkingDataSDK.getDeferredLink(getAppContext());
    }

    /**
     * If paramsJson does not parse, the error is reported and the callback is never called.
     */
    public static final void getShortUrl(String callbackName, String paramsJson) {
        try {
            final JavascriptCallback callback = new JavascriptCallback(instance.getContext(), callbackName);
            TalkingDataSDK.getShortUrl(Utils.jsonStrToHashMap(paramsJson), shortUrl -> callback.callWithString(new JavascriptCallback.ArgumentBuilder().addString(shortUrl).build()));
        } catch (JSONException exception) {
            BuglySDKService.postException(1, "JavaError", exception.getMessage(), Log.getStackTraceString(exception));
        }
    }

    /**
     * The config is applied before initSDK. Each collection flag is false when its key is missing.
     * Malformed sdkConfig is only printed, setConfig is skipped and initialisation still runs.
     */
    public static final void initSDK(String appID, String channelID, String gvid, String sdkConfig) {
        Context context = getAppContext();
        if (sdkConfig != null && !sdkConfig.isEmpty()) {
            try {
                JSONObject config = new JSONObject(sdkConfig);
                TalkingDataSDKConfig tdConfig = new TalkingDataSDKConfig();
                tdConfig.setIMEIAndMEIDEnabled(config.optBoolean("imei_and_meid_enabled", false)).setMACEnabled(config.optBoolean("mac_enabled", false)).setAppListEnabled(config.optBoolean("app_list_enabled", false)).setWifiEnabled(config.optBoolean("wifi_enabled", false));
                TalkingDataSDK.setConfig(tdConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        TalkingDataSDK.initSDK(context, appID, channelID, gvid);
        TalkingDataSDK.startA(context);
    }

    /**
     * A null attribute or value string is sent as a null map. Any exception, including one thrown
     * by the SDK, is reported and the event is dropped.
     */
    public static final void onCustomEvent(String eventID, String eventAttr, String eventValue) {
        HashMap<String, Object> eventAttrMap;
        HashMap<String, Object> eventValueMap;
        try {
            if (eventAttr != null) {
                eventAttrMap = Utils.jsonStrToHashMap(eventAttr);
            } else {
                eventAttrMap = null;
            }
            if (eventValue != null) {
                eventValueMap = Utils.jsonStrToHashMap(eventValue);
            } else {
                eventValueMap = null;
            }
            TalkingDataSDK.onEvent(getAppContext(), eventID, eventAttrMap, eventValueMap);
        } catch (Exception exception) {
            BuglySDKService.postException(1, "JavaError", exception.getMessage(), Log.getStackTraceString(exception));
        }
    }

    public static final void onEnterPage(String pageName) {
        TalkingDataSDK.onPageBegin(getAppContext(), pageName);
    }

    public static final void onExitPage(String pageName) {
        TalkingDataSDK.onPageEnd(getAppContext(), pageName);
    }

    /**
     * Only a JSONException from parsing leads to the call without attributions.
     */
    public static final void onFavorite(String item, String itemID, String attributions) {
        if (attributions != null) {
            try {
                TalkingDataSDK.onFavorite(item, itemID, Utils.jsonStrToHashMap(attributions));
                return;
            } catch (JSONException exception) {
                BuglySDKService.postException(1, "JavaError", exception.getMessage(), Log.getStackTraceString(exception));
            }
        }
        TalkingDataSDK.onFavorite(item, itemID);
    }

    public static final void onGuideFinished(String eventId, String stepName) {
        TalkingDataSDK.onGuideFinished(eventId, stepName);
    }

    public static final void onLevelPass(String level, String group) {
        TalkingDataSDK.onLevelPass(level, group);
    }

    /**
     * Nothing is recorded when the profile does not parse. Bad options fall back to the call
     * without them.
     */
    public static final void onLogin(String accountId, String profile, String options) {
        TalkingDataProfile tdProfile = parseProfile(profile);
        if (tdProfile != null) {
            if (options != null) {
                try {
                    TalkingDataSDK.onLogin(accountId, tdProfile, Utils.jsonStrToHashMap(options));
                    return;
                } catch (JSONException exception) {
                    BuglySDKService.postException(1, "JavaError", exception.getMessage(), Log.getStackTraceString(exception));
                }
            }
            TalkingDataSDK.onLogin(accountId, tdProfile);
        }
    }

    /**
     * Forwards to the SDK's onPay with the same arguments in the same order.
     */
    public static final void onOrderFullfilled(String orderId, String item, int amount, String currencyType, String payType, String iapName, int iapCount) {
        TalkingDataSDK.onPay(orderId, item, amount, currencyType, payType, iapName, iapCount);
    }

    /**
     * An unparseable profile skips the update.
     */
    public static final void onProfileUpdate(String profile) {
        TalkingDataProfile tdProfile = parseProfile(profile);
        if (tdProfile != null) {
            TalkingDataSDK.onProfileUpdate(tdProfile);
        }
    }

    public static final void onReceiveDeepLink(String url) {
        TalkingDataSDK.onReceiveDeepLink(url);
    }

    public static final void onRegister(String accountId, String profile, String registerType, String options) {
        TalkingDataProfile tdProfile = parseProfile(profile);
        if (tdProfile != null) {
            if (options != null) {
                try {
                    TalkingDataSDK.onRegister(accountId, tdProfile, registerType, Utils.jsonStrToHashMap(options));
                    return;
                } catch (JSONException exception) {
                    BuglySDKService.postException(1, "JavaError", exception.getMessage(), Log.getStackTraceString(exception));
                }
            }
            TalkingDataSDK.onRegister(accountId, tdProfile, registerType);
        }
    }

    public static final void onShare(String shareType, String targetID, String additionalInfo) {
        if (additionalInfo != null) {
            try {
                TalkingDataSDK.onShare(shareType, targetID, Utils.jsonStrToHashMap(additionalInfo));
                return;
            } catch (JSONException exception) {
                BuglySDKService.postException(1, "JavaError", exception.getMessage(), Log.getStackTraceString(exception));
            }
        }
        TalkingDataSDK.onShare(shareType, targetID);
    }

    /**
     * type and gender are ordinals into their enum values. Example: gender 1 picks
     * TalkingDataGender.values()[1], and an out-of-range number throws. Any exception is reported
     * and gives null, and the callers then skip their SDK call.
     */
    private static final TalkingDataProfile parseProfile(String jsonProfile) {
        try {
            TalkingDataProfile tdProfile = TalkingDataProfile.createProfile();
            JSONObject profileContent = new JSONObject(jsonProfile);
            Iterator<String> iter = profileContent.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if ("name".equals(key)) {
                    tdProfile.setName(profileContent.getString(key));
                } else if ("type".equals(key)) {
                    int intType = profileContent.getInt(key);
                    tdProfile.setType(TalkingDataProfileType.values()[intType]);
                } else if ("gender".equals(key)) {
                    int intGender = profileContent.getInt(key);
                    tdProfile.setGender(TalkingDataGender.values()[intGender]);
                } else if ("age".equals(key)) {
                    tdProfile.setAge(profileContent.getInt(key));
                } else {
                    // Other keys are assigned to a declared field named "set" plus the capitalised
                    // key. Example: "nickName" looks for a field "setNickName" and stores the raw
                    // JSON value in it.
                    String setter = key.substring(0, 1).toUpperCase() + key.substring(1);
                    Field profileSetter = tdProfile.getClass().getDeclaredField(String.format("set%s", setter));
                    profileSetter.set(tdProfile, profileContent.get(key));
                }
            }
            return tdProfile;
        } catch (Exception e) {
            e.printStackTrace();
            BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
            return null;
        }
    }

    public static final void setDeepLinkCallback(String callbackName) {
        // Replaces any callback set earlier.
        instance.deepLinkCallback = new JavascriptCallback(instance.getContext(), callbackName);
    }

    /**
     * A deep link reaches the app as an intent with a data URI; the script callback gets the link.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // getDataString passes the whole URI to the script, and intents without data are ignored.
        if (deepLinkCallback != null && intent.getData() != null) {
            deepLinkCallback.callWithString(new JavascriptCallback.ArgumentBuilder().addString(intent.getDataString()).build());
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
        instance = this;
    }
}
