/*
 * Robolectric tests that drive WechatSDKService without WeChat. Each test first swaps the
 * service's private wxApi for a proxy that records what the service hands the SDK. It then issues
 * a sign-in or payment request and feeds the service a built SDK reply through onResp. Finally it
 * reads the JSON that reached the named script callback from RunningApp's last script. The checks
 * cover the auth scope and state echo, the payment signature, replies whose state mismatches or
 * that report failure, both entry activities, and replies with no request before them.
 */
package cn.com.priberix.haijiyunci.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.com.priberix.haijiyunci.RunningApp;
import cn.com.priberix.haijiyunci.Utils;
import cn.com.priberix.haijiyunci.wxapi.WXEntryActivity;
import cn.com.priberix.haijiyunci.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatSDKServiceTest {
    /** What the app handed to WeChat's SDK, by method; set up once the app has started. */
    private final Map<String, Object[]> handed = new HashMap<>();

    /**
     * Call this before any request, since only calls made after the swap are recorded. The proxy
     * stores each call's arguments under its method name, so a later call to the same method
     * replaces the earlier one. It answers TRUE to boolean-returning methods, so the service
     * treats sendReq and similar calls as accepted, and null to the rest.
     */
    private WechatSDKService startWithRecordedSdk() throws Exception {
        RunningApp.start();
        assertFalse(WechatSDKService.isWechatInstalled());
        Field wxApi = WechatSDKService.class.getDeclaredField("wxApi");
        wxApi.setAccessible(true);
        wxApi.set(WechatSDKService.getInstance(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    handed.put(method.getName(), args);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        return WechatSDKService.getInstance();
    }

    /**
     * The service answers by evaluating a call of the form name(json). The JSON is cut out by
     * skipping the name and its opening parenthesis and dropping the last character; for
     * onPaid({...}) that is the substring from index 7 to length minus 1. The script doubles as
     * the assertion message, so a failure shows it.
     */
    private static JSONObject scriptArgument(String callbackName) throws Exception {
        String script = RunningApp.lastScript();
        assertTrue(script, script.startsWith(callbackName + "("));
        return new JSONObject(script.substring(callbackName.length() + 1, script.length() - 1));
    }

    @Test
    public void signInReachesTheScript() throws Exception {
        WechatSDKService service = startWithRecordedSdk();
        WechatSDKService.requestAuthzCode("onAuthorized");
        SendAuth.Req request = (SendAuth.Req) handed.get("sendReq")[0];
        assertEquals("snsapi_userinfo", request.scope);
        SendAuth.Resp reply = new SendAuth.Resp();
        reply.errCode = BaseResp.ErrCode.ERR_OK;
        // Echoing the request's state is what lets this reply through; the third test sends a
        // different state.
        reply.state = request.state;
        reply.code = "auth-code";
        reply.country = "CN";
        reply.openId = "open-1";
        service.onResp(reply);
        JSONObject answer = scriptArgument("onAuthorized");
        assertEquals(0, answer.getInt("errCode"));
        assertEquals("auth-code", answer.getString("code"));
        assertEquals("CN", answer.getString("country"));
        assertEquals("open-1", answer.getString("openId"));
    }

    @Test
    public void paymentCarriesItsSignatureAndReachesTheScript() throws Exception {
        WechatSDKService service = startWithRecordedSdk();
        WechatSDKService.startWechatPayment("onPaid", "prepay-1");
        PayReq request = (PayReq) handed.get("sendReq")[0];
        assertEquals("prepay-1", request.prepayId);
        assertEquals(32, request.nonceStr.length());
        // The key is a private static constant, so it is read reflectively with a null receiver.
        Field keyField = WechatSDKService.class.getDeclaredField("PAYMENT_API_KEY");
        keyField.setAccessible(true);
        String key = (String) keyField.get(null);
        // The signature is rebuilt independently: the six fields in alphabetical order of their
        // names, joined with &, then &key= and the key appended, run through HMAC-SHA256 under
        // that same key, hex encoded and upper-cased.
        String fields = "appid=" + request.appId + "&noncestr=" + request.nonceStr + "&package=" + request.packageValue
                + "&partnerid=" + request.partnerId + "&prepayid=" + request.prepayId + "&timestamp=" + request.timeStamp;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        String expected = Utils.bytesToHexString(mac.doFinal((fields + "&key=" + key).getBytes("UTF-8"))).toUpperCase();
        assertEquals(expected, request.sign);

        PayResp reply = new PayResp();
        reply.errCode = BaseResp.ErrCode.ERR_OK;
        reply.prepayId = "prepay-1";
        reply.returnKey = "return-key";
        reply.extData = "order-9";
        service.onResp(reply);
        JSONObject answer = scriptArgument("onPaid");
        assertEquals(0, answer.getInt("errCode"));
        assertEquals("prepay-1", answer.getString("prepayId"));
        assertEquals("return-key", answer.getString("returnKey"));
        assertEquals("order-9", answer.getString("extData"));
    }

    @Test
    public void mismatchedOrFailedRepliesAndEntryActivities() throws Exception {
        WechatSDKService service = startWithRecordedSdk();
        WechatSDKService.requestAuthzCode("onAuthorized");
        String state = ((SendAuth.Req) handed.get("sendReq")[0]).state;
        SendAuth.Resp reply = new SendAuth.Resp();
        reply.state = "forged";
        reply.code = "auth-code";
        // The state differs from the one sent, so the script gets ERR_COMM with both states in
        // errStr and no code.
        service.onResp(reply);
        JSONObject answer = scriptArgument("onAuthorized");
        assertEquals(BaseResp.ErrCode.ERR_COMM, answer.getInt("errCode"));
        assertEquals("Mismatch state: " + state + " != forged", answer.getString("errStr"));
        assertFalse(answer.has("code"));

        // This is the same reply, still with the forged state, now reporting failure. The script
        // gets the SDK's own errStr and only two keys, and the callback named in requestAuthzCode
        // still applies after the mismatch.
        reply.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        reply.errStr = "cancelled";
        service.onResp(reply);
        answer = scriptArgument("onAuthorized");
        assertEquals(2, answer.length());
        assertEquals("cancelled", answer.getString("errStr"));

        // Both entry activities, given a WeChat command extra, pass their intent and the service
        // to handleIntent and are finishing once set up. Each pass overwrites the recorded
        // handleIntent arguments, so assertSame checks that pass's call.
        for (Class<? extends WXEntryActivity> entry : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent intent = new Intent().putExtra("_wxapi_command_type", 1);
            assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
            assertSame(intent, handed.get("handleIntent")[0]);
            assertSame(service, handed.get("handleIntent")[1]);
        }
    }

    @Test
    public void repliesBeforeAnyRequestInThisProcess() throws Exception {
        WechatSDKService service = startWithRecordedSdk();
        // Replies with no request before them must add no script, so only the count is compared.
        int scripts = RunningApp.scripts().length;
        SendAuth.Resp reply = new SendAuth.Resp();
        reply.code = "auth-code";
        service.onResp(reply);
        service.onResp(new PayResp());
        assertEquals(scripts, RunningApp.scripts().length);

        // Clearing the static singleton checks that an entry activity still finishes when no
        // service instance is set.
        Field instance = WechatSDKService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Intent intent = new Intent().putExtra("_wxapi_command_type", 1);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }
}
