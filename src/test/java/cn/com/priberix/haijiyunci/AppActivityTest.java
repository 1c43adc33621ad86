/*
 * Starts AppActivity under Robolectric. Checks that create alone loads five services, in a fixed
 * order, each holding the activity as its context. A recording service is then appended to the
 * manager's list. The activity is driven through each forwarded event, and the recorded order must
 * match the order of the calls.
 */
package cn.com.priberix.haijiyunci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Reads ServiceManager's private field "listeners" by reflection. Field.get returns the list
     * object itself, so adding to the result registers a listener. Renaming that field breaks this
     * test.
     */
    @SuppressWarnings("unchecked")
    static List<BaseSdkService> loadedServices() throws Exception {
        Field listeners = ServiceManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (List<BaseSdkService>) listeners.get(ServiceManager.getInstance());
    }

    @Test
    public void startLoadsTheServicesAndForwardsEvents() throws Exception {
        // Only create() has run here, so no start or resume has been dispatched yet when the
        // recording service is appended.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
        AppActivity activity = controller.get();
        List<String> names = new ArrayList<>();
        for (BaseSdkService service : loadedServices()) {
            names.add(service.getClass().getSimpleName());
            assertSame(activity, service.getContext());
        }
        assertEquals(Arrays.asList("BuglySDKService", "LocalPushService", "JVerificationSDKService",
                "TalkingDataSDKService", "WechatSDKService"), names);

        List<String> events = new ArrayList<>();
        // Appended after the five real services, so it hears each event after them. Every hook
        // writes one word, and the two coded callbacks also write their request code.
        loadedServices().add(new BaseSdkService() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onResume() { events.add("resume"); }
            @Override public void onPause() { events.add("pause"); }
            @Override public void onStop() { events.add("stop"); }
            @Override public void onRestart() { events.add("restart"); }
            @Override public void onDestroy() { events.add("destroy"); }
            @Override public void onNewIntent(Intent intent) { events.add("newIntent"); }
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
            @Override public void onConfigurationChanged(Configuration newConfig) { events.add("configuration"); }
            @Override public void onBackPressed() { events.add("back"); }
            @Override public void onSaveInstanceState(Bundle outState) { events.add("save"); }
            @Override public void onRestoreInstanceState(Bundle savedInstanceState) { events.add("restore"); }
            @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                events.add("permissions " + requestCode);
            }
        });
        // Robolectric's restart() calls onStart after onRestart, which is why the expected list
        // has "start" twice.
        controller.start().resume().newIntent(new Intent()).pause().saveInstanceState(new Bundle()).stop()
                .restart().restoreInstanceState(new Bundle()).configurationChange(new Configuration());
        // The protected onActivityResult is reachable because the test shares the activity's
        // package.
        activity.onActivityResult(5, 0, null);
        activity.onBackPressed();
        activity.onRequestPermissionsResult(6, new String[]{"p"}, new int[]{0});
        controller.destroy();
        assertEquals(Arrays.asList("start", "resume", "newIntent", "pause", "save", "stop", "restart", "start",
                "restore", "configuration", "result 5", "back", "permissions 6", "destroy"), events);
    }
}
