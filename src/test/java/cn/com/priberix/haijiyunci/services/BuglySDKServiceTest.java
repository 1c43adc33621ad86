/*
 * Tests BuglySDKService's static entry points by reading the crash library's state back through
 * CrashReport and the service's log tag. Initialisation with a JSON config comes first, then
 * posting exceptions, user data, user id, version, scene tag and tagged logging. Method names fix
 * the run order, so a_ runs before b_. b_ covers a post made before init and a config that fails
 * to parse.
 */
package cn.com.priberix.haijiyunci.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.priberix.haijiyunci.RunningApp;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Bugly keeps its state for the whole run: the test that inits it runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuglySDKServiceTest {
    /**
     * The default uncaught-exception handler is captured before each test and restored afterwards.
     * A handler installed during a test therefore does not outlive it.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private final Context context = RunningApp.start().getApplicationContext();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void a_initThenPostedException() {
        // The arguments are the app id, a debug flag and a JSON config. Its app_channel and
        // app_version must show up as the library's channel and version.
        BuglySDKService.initWithAppId("bugly-app", true, "{\"app_channel\":\"store\",\"app_version\":\"5.0.1\",\"report_delay\":5,\"enable_user_info\":true}");
        assertEquals("bugly-app", CrashReport.getAppID());
        assertEquals("store", CrashReport.getAppChannel());
        assertEquals("5.0.1", CrashReport.getAppVer());
        // The log line carries category, name and reason, but not the stack trace.
        BuglySDKService.postException(1, "JavaError", "boom", "trace");
        assertArrayEquals(new String[]{"Post exception category = 1, name = JavaError, reason = boom"}, RunningApp.logs("BuglySDKService"));

        BuglySDKService.addUserData("level", "3");
        assertEquals("3", CrashReport.getUserData(context, "level"));
        BuglySDKService.removeUserData("level");
        assertNull(CrashReport.getUserData(context, "level"));
        BuglySDKService.setUserId("user-1");
        assertEquals("user-1", CrashReport.getUserId());
        BuglySDKService.setAppVersion("5.0.2");
        assertEquals("5.0.2", CrashReport.getAppVer());
        BuglySDKService.setSceneTag(42);
        assertEquals(42, CrashReport.getUserSceneTagId(context));
        BuglySDKService.enableBugly(true);
        // A null tag does not log under "Game", so only the four other levels appear there.
        BuglySDKService.logDebug(null, "d");
        BuglySDKService.logError("Game", "e");
        BuglySDKService.logInfo("Game", "i");
        BuglySDKService.logVerbose("Game", "v");
        BuglySDKService.logWarn("Game", "w");
        assertArrayEquals(new String[]{"e", "i", "v", "w"}, RunningApp.logs("Game"));
        // By now the service's own tag holds exactly two entries, the first being the posted
        // exception.
        assertEquals(2, RunningApp.logs("BuglySDKService").length);
    }

    @Test
    public void b_exceptionBeforeInitIsDroppedAndMalformedConfigStillInitialises() {
        // initWithAppId has not been called in this test yet, so the post is dropped without a log
        // line.
        BuglySDKService.postException(1, "JavaError", "early", "trace");
        assertEquals(0, RunningApp.logs("BuglySDKService").length);
        // Malformed config text is logged verbatim, but the service still initialises, as the
        // successful post after it shows.
        BuglySDKService.initWithAppId("bugly-app", false, "{not json");
        BuglySDKService.postException(2, "JavaError", "late", "trace");
        String[] logs = RunningApp.logs("BuglySDKService");
        assertEquals("Failed to decode jsonConfig: {not json", logs[0]);
        assertTrue(logs[1].startsWith("Post exception category = 2"));
    }
}
