/*
 * Tests LocalPushService: scheduling notifications as AlarmManager alarms, keeping their
 * identifiers in shared preferences, and posting them when an alarm fires. Deleting and clearing,
 * and notification authorization answered to the script, are covered too. Alarms are found by the
 * pending intent's request code and posted notifications by their id, both equal to the
 * identifier's hashCode. Each test starts a fresh AppActivity through the field initialiser.
 */
package cn.com.priberix.haijiyunci.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import cn.com.priberix.haijiyunci.AppActivity;
import cn.com.priberix.haijiyunci.R;
import cn.com.priberix.haijiyunci.RunningApp;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalPushServiceTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private AppActivity activity = RunningApp.start();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first scheduled alarm whose request code equals identifier.hashCode(), or null
     * when none matches.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String identifier) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == identifier.hashCode()) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The kept identifiers, or an empty set when nothing has been stored yet.
     */
    private Set<String> kept() {
        SharedPreferences preferences = activity.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", 0);
        return preferences.getStringSet("SCHEDULED_NOTIFICATIONS", Collections.emptySet());
    }

    /**
     * Sends the alarm's pending intent and idles the main looper so the receiver runs. It then
     * returns the notification posted under the identifier's hash. It fails with a
     * NullPointerException if no such alarm exists.
     */
    private Notification fire(String identifier) throws Exception {
        alarmFor(identifier).operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications()).getNotification(identifier.hashCode());
    }

    @Test
    public void addedNotificationIsPostedWhenTheAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        // Arguments: identifier, type, seconds, repeat flag, title, subtitle, content, then an
        // extra JSON with a badge count and a channel to create.
        LocalPushService.addNotification("gift", "interval", 60, false, "Gift", "Daily", "Your gift is ready",
                "{\"badge\":3,\"channel\":{\"identifier\":\"events\",\"name\":\"Events\",\"importance\":4,"
                        + "\"light_color\":\"0xFFFF0000\",\"vibration_pattern\":\"0,100\"}}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor("gift");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 60 seconds ahead is now + 60000 ms, with 1000 ms allowed for elapsed time.
        assertEquals(now + 60000, alarm.triggerAtTime, 1000);
        // A non-repeating alarm has interval 0.
        assertEquals(0, alarm.interval);
        assertTrue(kept().contains("gift"));

        Notification notification = fire("gift");
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gift is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // The second text argument, "Daily", becomes the sub text.
        assertEquals("Daily", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals(3, notification.number);
        assertEquals("events", notification.getChannelId());
        assertEquals(4, notifications().getNotificationChannel("events").getImportance());
        // The string "0xFFFF0000" is parsed into the same int as the literal 0xFFFF0000.
        assertEquals(0xFFFF0000, notifications().getNotificationChannel("events").getLightColor());
        // A one-shot notification is forgotten once it has been posted.
        assertFalse(kept().contains("gift"));
    }

    @Test
    public void schedulingDeletingAndClearing() throws Exception {
        // Daily times are seconds of the day in a fixed zone. Nanos are dropped so nowMillis is a
        // whole second.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).withNano(0);
        int secondOfDay = now.toLocalTime().toSecondOfDay();
        long nowMillis = now.toEpochSecond() * 1000L;
        // Example: at 36000 s (10:00) the target is 39600 s, one hour later today. The modulo
        // wraps past midnight: 84600 + 3600 = 88200, and 88200 % 86400 = 1800.
        LocalPushService.addNotification("soon", "daily", (secondOfDay + 3600) % 86400, false, "t", "", "c", null);
        assertEquals(nowMillis + HOUR, alarmFor("soon").triggerAtTime, 1000);
        // Example: at 36000 s the target is (36000 + 82800) % 86400 = 32400 s, which has already
        // passed today. The alarm therefore falls at the same time tomorrow, 23 hours away, and
        // repeats every 24 hours.
        LocalPushService.addNotification("passed", "daily", (secondOfDay + 86400 - 3600) % 86400, true, "t", "", "c", null);
        assertEquals(nowMillis + 23 * HOUR, alarmFor("passed").triggerAtTime, 1000);
        assertEquals(24 * HOUR, alarmFor("passed").interval);
        // An interval of 90 s repeats every 90000 ms. A null subtitle and a malformed extra are
        // both accepted.
        LocalPushService.addNotification("every", "interval", 90, true, "t", null, "c", "{not json");
        assertEquals(90000, alarmFor("every").interval);
        // An unknown type schedules no alarm, yet its identifier is still kept, which makes four
        // kept in all.
        LocalPushService.addNotification("never", "weekly", 60, false, "t", "", "c", null);
        assertNull(alarmFor("never"));
        assertEquals(4, kept().size());

        // A malformed extra still posts, with the placeholder icon; a repeating one stays kept.
        Notification notification = fire("every");
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // A repeating notification stays kept after it fires.
        assertTrue(kept().contains("every"));

        // Deleting cancels the alarm, removes the posted notification and forgets the identifier.
        LocalPushService.delNotification("every");
        assertNull(alarmFor("every"));
        assertNull(shadowOf(notifications()).getNotification("every".hashCode()));
        assertFalse(kept().contains("every"));
        // Clearing removes every alarm and empties the kept set, including "never", which had no
        // alarm.
        LocalPushService.clearAllNotifications();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(kept().isEmpty());
    }

    @Test
    public void authorizationAnswersTheScript() {
        // Robolectric reports notifications as enabled until the test turns them off.
        assertTrue(LocalPushService.isNotificationAvailable());
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertFalse(LocalPushService.isNotificationAvailable());

        // The request asks for POST_NOTIFICATIONS. Each answer to its code reaches the callback,
        // so answering the same code twice gives two script calls.
        LocalPushService.requestAuthorization("onAuthorized");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals("onAuthorized(false)", RunningApp.lastScript());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("onAuthorized(true)", RunningApp.lastScript());
        // A cancelled request comes back with no results.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // An empty result counts as not granted.
        assertEquals("onAuthorized(false)", RunningApp.lastScript());
    }
}
