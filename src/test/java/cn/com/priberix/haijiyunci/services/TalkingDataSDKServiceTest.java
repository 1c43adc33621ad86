/*
 * Tests TalkingDataSDKService's static calls. The SDK calls it forwards are read from the
 * "TalkingDataSDK" log tag as a method name plus its arguments, and the script answers from the
 * bridge log. Init, events, login and registration are forwarded. Input that fails to parse or map
 * is dropped in most calls, but tolerated in onRegister's last argument. A short URL and a deep
 * link delivered to the running activity reach the script as escaped strings.
 */
package cn.com.priberix.haijiyunci.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import cn.com.priberix.haijiyunci.AppActivity;
import cn.com.priberix.haijiyunci.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TalkingDataSDKServiceTest {
    /**
     * setup() creates, starts and resumes the activity. The controller is kept so the deep-link
     * test can deliver a new intent to it.
     */
    private final ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();

    private static String[] sent() {
        return RunningApp.logs("TalkingDataSDK");
    }

    @Test
    public void initThenEventAndLogin() {
        // Only imei_and_meid_enabled is set. The other three flags are logged as false, and the
        // flag call comes before initSDK.
        TalkingDataSDKService.initSDK("td-app", "store", "gv", "{\"imei_and_meid_enabled\":true}");
        TalkingDataSDKService.onCustomEvent("level_up", "{\"level\":3}", null);
        // Profile codes map to names: type 1 is logged as REGISTERED and gender 2 as FEMALE.
        TalkingDataSDKService.onLogin("acc", "{\"name\":\"Ann\",\"type\":1,\"gender\":2,\"age\":20}", null);
        assertArrayEquals(new String[]{
                "setConfig [imeiAndMeid=true mac=false appList=false wifi=false]",
                "initSDK [td-app, store, gv]",
                "startA []",
                "onEvent [level_up, {level=3}, null]",
                "onLogin [acc, profile(name=Ann type=REGISTERED gender=FEMALE age=20)]"}, sent());
    }

    @Test
    public void shortUrlAndDeepLinkReachTheScript() {
        TalkingDataSDKService.getShortUrl("onShortUrl", "{\"page\":\"invite\"}");
        // In the script string the URL's slashes are escaped as "\/", and the path ends in hex
        // digits.
        assertTrue(RunningApp.lastScript(), RunningApp.lastScript().matches("onShortUrl\\(\"https:\\\\/\\\\/td\\.short\\\\/[0-9a-f]+\"\\)"));
        TalkingDataSDKService.setDeepLinkCallback("onDeepLink");
        // The deep link arrives through the activity's onNewIntent. Its slashes and quotes are
        // escaped in the script argument.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("haiji://invite?code=\"7\"")));
        assertEquals("onDeepLink(\"haiji:\\/\\/invite?code=\\\"7\\\"\")", RunningApp.lastScript());
    }

    @Test
    public void badInputParsingRules() {
        // A type of 9, an unknown profile key and a malformed event map each cause the call to be
        // dropped, so nothing is sent.
        TalkingDataSDKService.onLogin("acc", "{\"type\":9}", null);
        TalkingDataSDKService.onProfileUpdate("{\"nickname\":\"x\"}");
        TalkingDataSDKService.onCustomEvent("bad", "{not json", null);
        assertEquals(0, sent().length);
        // A malformed last argument does not stop onRegister, and profile fields that are not
        // given are logged as null.
        TalkingDataSDKService.onRegister("acc", "{\"age\":30}", "phone", "{not json");
        // onShare is logged with only its first two arguments.
        TalkingDataSDKService.onShare("wechat", "friend", "[]");
        assertArrayEquals(new String[]{
                "onRegister [acc, profile(name=null type=null gender=null age=30), phone]",
                "onShare [wechat, friend]"}, sent());
    }
}
