/*
 * Tests JVerificationSDKService's static calls. The SDK calls it makes are read from the
 * "JVerificationInterface" log tag, and the answers it gives the script from the bridge log. start
 * needs an app_key, loginAuth answers twice, and the other login calls answer once. configView
 * maps keys named after UI setters onto one custom-UI call and rejects the whole map if any key is
 * unknown.
 */
package cn.com.priberix.haijiyunci.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.priberix.haijiyunci.RunningApp;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JVerificationSDKServiceTest {
    {
        RunningApp.start();
    }

    private static String[] sdkCalls() {
        return RunningApp.logs("JVerificationInterface");
    }

    @Test
    public void startThenLoginAuth() {
        // With an app_key, start returns true and answers code 0.
        assertTrue(JVerificationSDKService.start("onStarted", "{\"app_key\":\"key\"}"));
        assertEquals("onStarted(0, \"init success\")", RunningApp.lastScript());
        JVerificationSDKService.loginAuth("onLogin", "{\"timeout\":5000}");
        String[] scripts = RunningApp.scripts();
        // scripts[0] is the start answer. loginAuth then answers twice: first an event that the
        // page was shown, then the login result.
        assertEquals("onLogin(0, 1, \"auth page shown\")", scripts[1]);
        assertEquals("onLogin(1, 0, \"login authorised\", \"\", {\"auto_finish\":true})", scripts[2]);
        assertEquals("loginAuth timeout 5000", sdkCalls()[sdkCalls().length - 1]);
    }

    @Test
    public void loginCallsAndTheirRules() {
        // Without an app_key, start refuses and returns false.
        assertFalse(JVerificationSDKService.start("onStarted", "{\"debug_mode\":true}"));
        // A null callback name is accepted, and the start still succeeds.
        assertTrue(JVerificationSDKService.start(null, "{\"app_key\":\"key\"}"));
        assertTrue(JVerificationSDKService.isSupportVerify());
        assertTrue(JVerificationSDKService.isSupportSms());
        // The two entries before index 2 are skipped. The successful start turns debug mode and
        // location off, then inits with the key and the timeout 8888 that is logged when the
        // config names none.
        assertArrayEquals(new String[]{"setDebugMode false", "setLocationEanable false", "init key timeout 8888"},
                Arrays.copyOfRange(sdkCalls(), 2, 5));

        JVerificationSDKService.preLogin("onPreLogin", 3000);
        assertEquals("onPreLogin(0, \"pre-login done\", {\"timeout\":3000})", RunningApp.lastScript());
        JVerificationSDKService.smsLoginAuth("onSms", true, 3000);
        assertEquals("onSms(0, \"sms login done\", \"\")", RunningApp.lastScript());
        JVerificationSDKService.dismissLogin("onDismissed", false);
        assertEquals("onDismissed(0, \"dismissed\")", RunningApp.lastScript());
        JVerificationSDKService.clearPreLoginCache();
        assertEquals("clearPreLoginCache", sdkCalls()[sdkCalls().length - 1]);

        // Each key names a setter. Colours are ints, privacy entries are arrays joined with "|",
        // and the dialog array logs only its first flag.
        JVerificationSDKService.configView("onConfigured", "{\"setTitleColor\":255,\"setTitleText\":\"Sign in\","
                + "\"setTitleHidden\":true,\"setPrivacyLink\":[\"Terms\",\"https://t\"],"
                + "\"setPrivacyNameAndUrlBeanList\":[[\"Privacy\",\"https://p\",\"and\"]],"
                + "\"setSmsPrivacyBeanList\":[],\"setSmsGetVerifyCodeDialog\":[true,\"Sent\",0]}");
        assertEquals("onConfigured()", RunningApp.lastScript());
        assertEquals("setCustomUIWithConfig {titleColor=255, titleText=Sign in, titleHidden=true, "
                + "privacyLink=Terms|https://t, privacyNameAndUrlBeanList=[Privacy|https://p|and], "
                + "smsPrivacyBeanList=[], smsGetVerifyCodeDialog=true}", sdkCalls()[sdkCalls().length - 1]);
        // A colour may be a "0x" hex string: 0xFF000000 is 4278190080, and as a signed 32-bit int
        // that is 4278190080 − 4294967296 = −16777216.
        JVerificationSDKService.configView(null, "{\"setTitleColor\":\"0xFF000000\"}");
        assertEquals("setCustomUIWithConfig {titleColor=-16777216}", sdkCalls()[sdkCalls().length - 1]);

        // An unknown key makes configView skip the SDK call altogether, but the callback is still
        // answered. That is why "onConfigured()" appears twice.
        int calls = sdkCalls().length;
        JVerificationSDKService.configView("onConfigured", "{\"setTitleText\":\"x\",\"setNoSuchThing\":1}");
        assertEquals(calls, sdkCalls().length);
        assertEquals(2, Collections.frequency(Arrays.asList(RunningApp.scripts()), "onConfigured()"));
    }
}
