/*
 * Connects the WeChat OpenSDK to JavaScript callbacks for login authorization and in-app payment.
 * init registers the app, stores the singleton the static entry points use, and re-registers it on
 * the SDK refresh broadcast. A request method stores a JavascriptCallback in respCallback and
 * sends a request. The host later passes WeChat's result intent to handleWechatIntent, the SDK
 * calls onResp, and the matching handler builds a map for that callback. respCallback is a single
 * field, so a response reaches whichever callback the most recent request set.
 */
package cn.com.priberix.haijiyunci.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.com.priberix.haijiyunci.BaseSdkService;
import cn.com.priberix.haijiyunci.JavascriptCallback;
import cn.com.priberix.haijiyunci.Utils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class WechatSDKService extends BaseSdkService implements IWXAPIEventHandler {

    private static final String LOG_TAG = "WechatSDKService";

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
    private static final String PAYMENT_API_KEY = "YOUR_WECHAT_PAYMENT_API_KEY";

    /**
     * Set by init. Every static method below dereferences it, so init must run before any of them.
     */
    private static WechatSDKService instance;

    private Random random;
    /**
     * Holds the state of the last auth request. A successful response whose state differs is
     * rejected, and so is one that arrives while this is still null.
     */
    private String wxReqState;
    private IWXAPI wxApi;
    /**
     * Each new auth or pay request replaces this callback. Both response handlers skip reporting
     * when it is null.
     */
    private JavascriptCallback respCallback;

    public static WechatSDKService getInstance() {
        return instance;
    }

    public static boolean isWechatInstalled() {
        return instance.wxApi.isWXAppInstalled();
    }

    public static void requestAuthzCode(String cbName) {
        instance.startRequestAuthzCode(cbName);
    }

    public static void startWechatPayment(final String callbackName, String prepayId) {
        instance.requestPayment(callbackName, prepayId);
    }

    /**
     * Builds the result map for a login response. The base fields are always added. code, country,
     * authResult, url and lang are added only when the response reports success and its state
     * equals wxReqState.
     */
    private void handleAuthzResp(final BaseResp resp) {
        Log.d(LOG_TAG, "handleAuthzResp, errCode=" + resp.errCode);
        SendAuth.Resp wxAuthResp = (SendAuth.Resp) resp;
        HashMap<String, Object> respParams = new HashMap<>();
        fillBaseRespParams(resp, respParams);
        if (wxAuthResp.errCode == BaseResp.ErrCode.ERR_OK) {
            // On a mismatch, errCode becomes ERR_COMM, but transaction and openId stay in the map
            // from fillBaseRespParams. For example, a sent state "x.5" and a returned state "x.6"
            // give "Mismatch state: x.5 != x.6".
            if (wxReqState == null || !wxReqState.equals(wxAuthResp.state)) {
                respParams.put("errCode", BaseResp.ErrCode.ERR_COMM);
                respParams.put("errStr",
                        String.format("Mismatch state: %s != %s", wxReqState, wxAuthResp.state));
            } else {
                respParams.put("code", wxAuthResp.code);
                respParams.put("country", wxAuthResp.country);
                respParams.put("authResult", wxAuthResp.authResult);
                respParams.put("url", wxAuthResp.url);
                respParams.put("lang", wxAuthResp.lang);
            }
        }
        if (respCallback != null) {
            respCallback.callWithMap(respParams);
        }
    }

    /**
     * Adds prepayId, returnKey and extData whatever errCode is, unlike the auth fields, which
     * depend on success.
     */
    private void handlePayResp(final BaseResp resp) {
        Log.d(LOG_TAG, "handlePayResp, errCode=" + resp.errCode);
        PayResp wxPayResp = (PayResp) resp;
        HashMap<String, Object> respParams = new HashMap<>();
        fillBaseRespParams(resp, respParams);
        respParams.put("prepayId", wxPayResp.prepayId);
        respParams.put("returnKey", wxPayResp.returnKey);
        respParams.put("extData", wxPayResp.extData);
        if (respCallback != null) {
            respCallback.callWithMap(respParams);
        }
    }

    private void handleShareResp(final BaseResp resp) {
    }

    /**
     * Always writes errCode and errStr. transaction and openId are written only on ERR_OK, so a
     * failure map has fewer keys.
     */
    private void fillBaseRespParams(final BaseResp resp, HashMap<String, Object> outParams) {
        outParams.put("errCode", resp.errCode);
        outParams.put("errStr", resp.errStr);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            outParams.put("transaction", resp.transaction);
            outParams.put("openId", resp.openId);
        }
    }

    /**
     * Builds 32 characters, each picked by the shared random from a 62-character alphanumeric
     * alphabet, for use as the payment nonce.
     */
    private String genNonceStr() {
        StringBuffer stringBuffer = new StringBuffer();
        String seedChr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        for (int i = 0; i < 32; i++) {
            stringBuffer.append(seedChr.charAt(random.nextInt(seedChr.length())));
        }
        return stringBuffer.toString();
    }

    /**
     * The SDK parses the returned intent and calls back onReq or onResp on this object.
     */
    public void handleWechatIntent(Intent data) {
        wxApi.handleIntent(data, this);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        instance = this;
        random = new SecureRandom();
        random.setSeed(new Date().getTime());
        wxApi = WXAPIFactory.createWXAPI(context, APP_ID, true);
        wxApi.registerApp(APP_ID);
        // Re-register the app whenever WeChat asks for a refresh
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests that start in WeChat are only logged, and nothing is passed on to JavaScript.
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                Log.i(LOG_TAG, "Received wechat request get message");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                Log.e(LOG_TAG, "Received wechat request show message");
                break;
            default:
                Log.i(LOG_TAG, "Received wechat req with type " + baseReq.getType());
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Routes responses by command type. Only auth and pay responses reach respCallback;
        // unknown types are only logged.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                Log.i(LOG_TAG, "Received wechat authz type resp!");
                handleAuthzResp(baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                Log.i(LOG_TAG, "Received wechat share type resp!");
                handleShareResp(baseResp);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                Log.i(LOG_TAG, "Received wechat pay type resp!");
                handlePayResp(baseResp);
                break;
            default:
                Log.i(LOG_TAG, "Received wechat resp with type " + baseResp.getType());
                break;
        }
    }

    /**
     * TreeMap iterates its keys in ascending order, so {prepayid=p, appid=a} becomes
     * "appid=a&prepayid=p". "&key=" and the API key are then appended, and the string is digested
     * with HMAC-SHA256 keyed by the API key through Utils. The result is hex-encoded, or null if
     * Utils returns no digest.
     */
    private String calcSign(TreeMap<String, String> requestFields) {
        ArrayList<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : requestFields.entrySet()) {
            pairs.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
        }
        String fieldsSrc = String.join("&", pairs);
        String signSrc = String.format("%s&key=%s",
                fieldsSrc,
                PAYMENT_API_KEY);
        Log.d(LOG_TAG, "Calculating sign of string: " + fieldsSrc);
        byte[] digested = Utils.calcHmacDigest("HmacSHA256", PAYMENT_API_KEY, signSrc);
        if (digested != null) {
            return Utils.bytesToHexString(digested);
        }
        return null;
    }

    /**
     * Sends a pay request for a prepay id issued elsewhere. The values in sortMap must match those
     * set on payRequest, because the signature covers them.
     */
    public void requestPayment(final String cbName, String prepayOrderId) {
        Log.e(LOG_TAG, "Starting wechat payment with prepayId: " + prepayOrderId);
        respCallback = new JavascriptCallback(getContext(), cbName);
        String nonceStr = genNonceStr();
        // Gives whole seconds as a decimal string. For example, 12345678 ms times 0.001 is
        // 12345.678, and the int cast gives "12345".
        String timeStamp = String.valueOf((int)(0.001 * new Date().getTime()));
        PayReq payRequest = new PayReq();
        payRequest.appId = APP_ID;
        payRequest.partnerId = PARTNER_ID;
        payRequest.prepayId = prepayOrderId;
        payRequest.packageValue = "Sign=WXPay";
        payRequest.nonceStr = nonceStr;
        payRequest.timeStamp = timeStamp;
        payRequest.signType = "HMAC-SHA256";
        TreeMap<String, String> sortMap = new TreeMap<>();
        sortMap.put("appid", APP_ID);
        sortMap.put("partnerid", PARTNER_ID);
        sortMap.put("prepayid", prepayOrderId);
        sortMap.put("noncestr", nonceStr);
        sortMap.put("timestamp", timeStamp);
        sortMap.put("package", "Sign=WXPay");
        String sign = calcSign(sortMap);
        if (sign != null) {
            Log.d(LOG_TAG, "Calculated sign value: " + sign.toUpperCase());
            payRequest.sign = sign.toUpperCase();
            wxApi.sendReq(payRequest);
        } else {
            // Without a signature nothing is sent. The callback instead gets ERR_COMM, a fixed
            // message, and the prepay id as transaction.
            HashMap<String, Object> respParams = new HashMap<>();
            respParams.put("errCode", BaseResp.ErrCode.ERR_COMM);
            respParams.put("errStr", "无法计算签名");
            respParams.put("transaction", prepayOrderId);
            respCallback.callWithMap(respParams);
        }
    }

    /**
     * Asks for the snsapi_userinfo scope. The result comes back later through onResp to
     * handleAuthzResp.
     */
    public void startRequestAuthzCode(final String cbName) {
        Log.e(LOG_TAG, "Requesting wechat for authz code!");
        respCallback = new JavascriptCallback(getContext(), cbName);
        // Each request gets a fresh state, so only a response to the latest request passes the
        // check. For example, a random long of 42 or -42 gives "cn.com.priberix.haijiyunci.42".
        wxReqState = String.format(Locale.ENGLISH, "%s.%d",
                "cn.com.priberix.haijiyunci", Math.abs(random.nextLong()));
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = wxReqState;
        wxApi.sendReq(req);
    }
}
