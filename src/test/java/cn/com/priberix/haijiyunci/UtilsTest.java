/*
 * Exercises Utils as the script calls it, plus the JavascriptCallback argument format. Permission
 * requests and checks answer back as script calls. Other helpers cover the clipboard, version and
 * channel lookups, and opening the settings and store screens. Each test starts AppActivity
 * through RunningApp and reads the last script the engine was asked to evaluate.
 */
package cn.com.priberix.haijiyunci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

    @Test
    public void permissionsReachTheScript() {
        AppActivity activity = RunningApp.start();
        // The permissions arrive as one comma-joined string and must reach Android in the same
        // order.
        assertTrue(Utils.requestPermissions(7, CAMERA + "," + NOTIFY, "onPermissions"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Arrays.asList(CAMERA, NOTIFY), Arrays.asList(request.requestedPermissions));
        // Grant result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The callback gets the
        // code, the granted list and then the denied list: CAMERA granted, NOTIFY denied.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{0, -1});
        assertEquals("onPermissions(7, [\"" + CAMERA + "\"], [\"" + NOTIFY + "\"])", RunningApp.lastScript());

        // Only CAMERA is granted to the app from here on.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertTrue(Utils.checkSelfPermissionGranted(CAMERA));
        assertFalse(Utils.checkSelfPermissionGranted(NOTIFY));
        // Only the permission that is still not granted, NOTIFY, is passed to the callback.
        Utils.checkIfPermissionsDenied(CAMERA + "," + NOTIFY, "onDenied");
        assertEquals("onDenied([\"" + NOTIFY + "\"])", RunningApp.lastScript());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        // The rationale flag is set for NOTIFY alone, so only it is reported.
        Utils.shouldShowRequestPermissionRationale(CAMERA + "," + NOTIFY, "onRationale");
        assertEquals("onRationale([\"" + NOTIFY + "\"])", RunningApp.lastScript());
    }

    @Test
    public void deviceHelpersReachAndroid() throws Exception {
        AppActivity activity = RunningApp.start();
        // Text comes first and the clip label second.
        Utils.copyTextToClipboard("invite-code", "label");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("label", clipboard.getPrimaryClip().getDescription().getLabel().toString());

        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals(info.versionName, Utils.getAppVersion());
        // The build version is the integer versionCode turned into a string.
        assertEquals(String.valueOf(info.versionCode), Utils.getBuildVersion());
        assertEquals("official", Utils.getChannelName());

        // Activity resolution is not checked yet, so the notification-settings intent is recorded
        // as started, carrying the app's package as an extra.
        Utils.openNotificationSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // No activity takes the notification settings here: the app details screen opens instead.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only this details intent is given a resolver. The assertion compares its package URI
        // with that of the intent Utils started.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        Utils.openNotificationSettings();
        assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // With resolution checked and nothing resolving the store link, no activity may be
        // started.
        Utils.startAppActivity("market://details?id=x", "com.example.store");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(false);
        // With resolution no longer checked, the link opens as ACTION_VIEW restricted to the given
        // store package.
        Utils.startAppActivity("market://details?id=x", "com.example.store");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.example.store", started.getPackage());
    }

    /**
     * Kind.SECOND shows up as 1 in the built list, so an enum element is written as its ordinal.
     */
    private enum Kind { FIRST, SECOND }

    @Test
    public void argumentBuilderRules() throws Exception {
        // A worked set of rules. An int is bare, and a string is quoted with its quotes and
        // newline escaped. A null string becomes "" and a null list becomes []. List numbers,
        // booleans and nulls are plain JSON. A null JSON object is null, and a JSONObject is its
        // own text. All pieces are joined with ", ".
        String args = new JavascriptCallback.ArgumentBuilder()
                .addInt(3)
                .addString("say \"hi\"\n")
                .addString(null)
                .addList(null)
                .addList(Arrays.asList(1, 2L, 1.5f, 2.5d, true, Kind.SECOND, "a\"b", null))
                .addJson(null)
                .addJson(new JSONObject("{\"k\":1}"))
                .build();
        assertEquals("3, \"say \\\"hi\\\"\\n\", \"\", [], [1,2,1.5,2.5,true,1,\"a\\\"b\",null], null, {\"k\":1}", args);

        // The callback is named "cb". call() gives no arguments, a map becomes one JSON object,
        // and callWithString inserts already-built text unchanged.
        JavascriptCallback callback = new JavascriptCallback(RunningApp.start(), "cb");
        callback.call();
        assertEquals("cb()", RunningApp.lastScript());
        callback.callWithMap(Collections.singletonMap("a", 1));
        assertEquals("cb({\"a\":1})", RunningApp.lastScript());
        callback.callWithString(args);
        assertEquals("cb(" + args + ")", RunningApp.lastScript());
    }
}
