/*
 * Schedules local notifications requested from script code and shows them when their alarm fires.
 * addNotification packs the request into a Bundle, works out the first fire time and registers an
 * AlarmManager broadcast to AlarmReceiver, keyed by the identifier's hashCode. It also records the
 * identifier in a SharedPreferences string set. When the alarm fires, AlarmReceiver passes the
 * Bundle to onReceiveNotificationAlarm, which posts the notification under the same hashCode and
 * forgets one-shot identifiers. delNotification and clearAllNotifications cancel the shown
 * notification, the alarm and the record, and every static helper reaches the context through the
 * Cocos2dx activity.
 */
package cn.com.priberix.haijiyunci.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import cn.com.priberix.haijiyunci.BaseSdkService;
import cn.com.priberix.haijiyunci.JavascriptCallback;
import cn.com.priberix.haijiyunci.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushService extends BaseSdkService {
	/**
	 * Action set on both the scheduling and the cancelling intent. PendingIntent matching compares
	 * action, component and request code but not extras, so delAlarmTimer finds the alarm only
	 * while this action stays the same on both sides.
	 */
	private static final String ALARM_INTENT_ACTION = "TIMER_ACTION";
	private static final String LOG_TAG = "LocalPushService";
	/**
	 * Holds the identifiers that were scheduled and have not been deleted, or, for one-shot ones,
	 * have not fired yet.
	 */
	private static final String NOTIFICATION_PREFERENCE_KEY = "SCHEDULED_NOTIFICATIONS";
	private static final int NOTIFY_REQUEST_CODE = 240213;
	/**
	 * Sent with the notification permission request so its result can be told apart from other
	 * requests.
	 */
	private static final int PERMISSION_REQUEST_CODE = 240218;
	/**
	 * The zone in which "daily" trigger times are read, whatever zone the device uses.
	 */
	private static final String SERVER_TIMEZONE_NAME = "Asia/Shanghai";
	/**
	 * Set in init; requestAuthorization and nothing else reads it.
	 */
	private static LocalPushService instance;

	/**
	 * Receives every alarm set here. An intent without a NOTIFY_PARAMS bundle, or with an empty
	 * one, is ignored.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getBundleExtra("NOTIFY_PARAMS");
			if (bundle == null || bundle.isEmpty()) {
				return;
			}
			LocalPushService.onReceiveNotificationAlarm(bundle);
		}
	}

	/**
	 * Any trigger_type other than "daily" or "interval" returns before logging or scheduling
	 * anything.
	 */
	private static void addNotification(Bundle bundle) {
		long calendarInMillis;
		String triggerType = bundle.getString("trigger_type");
		if (triggerType.equals("daily")) {
			// Daily triggers count seconds from midnight in the server's time zone.
			int triggerTimeInMillis = bundle.getInt("trigger_time") * 1000;
			long nowInMillis;
			long startOfDayInMillis;
			// java.time needs API 26, so older devices truncate a Calendar in the server zone
			// instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(SERVER_TIMEZONE_NAME));
				nowInMillis = calendar.getTimeInMillis();
				// Truncates to midnight in that zone.
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startOfDayInMillis = calendar.getTimeInMillis();
			} else {
				ZoneId zoneId = ZoneId.of(SERVER_TIMEZONE_NAME);
				ZonedDateTime now = ZonedDateTime.now(zoneId);
				// toEpochSecond drops the milliseconds, so "now" is rounded down to the whole
				// second.
				nowInMillis = now.toEpochSecond() * 1000L;
				startOfDayInMillis = now.toLocalDate().atStartOfDay(zoneId).toEpochSecond() * 1000L;
			}
			// Example: trigger_time 30600 is 08:30 server time. At 09:00 now is past today's
			// 08:30, so a day is added and the alarm lands on tomorrow's 08:30. An exact match is
			// not moved, because the test is strict.
			calendarInMillis = startOfDayInMillis + triggerTimeInMillis;
			if (nowInMillis > calendarInMillis) {
				calendarInMillis += AlarmManager.INTERVAL_DAY;
			}
		} else if (triggerType.equals("interval")) {
			// The product is computed as an int, so trigger_time must stay below 2147484 seconds
			// (about 24.8 days). Example: 600 fires ten minutes from now.
			calendarInMillis = System.currentTimeMillis() + (bundle.getInt("trigger_time") * 1000);
		} else {
			return;
		}
		// SimpleDateFormat uses the device's default zone, so the logged time is device-local, not
		// server time.
		Log.i(LOG_TAG, LOG_TAG + " notification " + bundle.getString("identifier") + " will trigger at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(calendarInMillis)));
		// The same identifier always gives the same request code, so later calls and
		// delNotification address the same alarm. Different identifiers with equal hashCodes share
		// one too.
		setAlarmTimer(bundle.getString("identifier").hashCode(), calendarInMillis, ALARM_INTENT_ACTION, bundle);
	}

	/**
	 * Entry point for script code. extra is stored only when non-empty, so
	 * onReceiveNotificationAlarm sees null otherwise.
	 */
	public static void addNotification(String identifier, String triggerType, int triggerTime, boolean repeats, String title, String subtitle, String content, String extra) {
		Log.i(LOG_TAG, LOG_TAG + " addNotification: " + identifier + ", " + title + ", " + subtitle + ", " + content);
		Bundle bundle = new Bundle();
		bundle.putString("identifier", identifier);
		bundle.putString("trigger_type", triggerType);
		bundle.putInt("trigger_time", triggerTime);
		bundle.putBoolean("trigger_repeats", repeats);
		if (extra != null && !extra.isEmpty()) {
			bundle.putString("extra", extra);
		}
		bundle.putString("title", title);
		bundle.putString("subtitle", subtitle);
		bundle.putString("content", content);
		addNotification(bundle);
		// The identifier is recorded after scheduling. clearAllNotifications can reach only
		// identifiers in this set.
		addCache(identifier);
	}

	/**
	 * Copies the stored set before changing it, because the set returned by getStringSet must not
	 * be changed in place. commit writes synchronously, so the change is saved when this returns.
	 */
	private static void addCache(String identifier) {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
		HashSet hashSet = new HashSet(sharedPreferences.getStringSet(NOTIFICATION_PREFERENCE_KEY, new HashSet()));
		hashSet.add(identifier);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putStringSet(NOTIFICATION_PREFERENCE_KEY, hashSet);
		edit.commit();
	}

	/**
	 * Cancels each recorded identifier and then drops the key. With no key stored it does nothing.
	 */
	public static void clearAllNotifications() {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
		if (sharedPreferences.contains(NOTIFICATION_PREFERENCE_KEY)) {
			for (String identifier : sharedPreferences.getStringSet(NOTIFICATION_PREFERENCE_KEY, null)) {
				delNotification(identifier);
			}
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.remove(NOTIFICATION_PREFERENCE_KEY);
			edit.commit();
		}
	}

	/**
	 * Builds an intent equal to the scheduling one in component, action and request code, so
	 * getBroadcast returns a PendingIntent that matches the alarm to cancel.
	 */
	private static void delAlarmTimer(int requestCode, String action) {
		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		intent.setAction(action);
		Context applicationContext = getApplicationContext();
		PendingIntent alarmIntent = PendingIntent.getBroadcast(applicationContext, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
	}

	private static void delCache(String identifier) {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
		HashSet hashSet = new HashSet(sharedPreferences.getStringSet(NOTIFICATION_PREFERENCE_KEY, new HashSet()));
		hashSet.remove(identifier);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putStringSet(NOTIFICATION_PREFERENCE_KEY, hashSet);
		edit.commit();
	}

	/**
	 * All three steps use the identifier's hashCode. For an identifier with nothing scheduled,
	 * each step finds nothing to cancel.
	 */
	public static void delNotification(String identifier) {
		Log.i(LOG_TAG, LOG_TAG + " delNotification: " + identifier);
		NotificationManagerCompat.from(getApplicationContext()).cancel(identifier.hashCode());
		delAlarmTimer(identifier.hashCode(), ALARM_INTENT_ACTION);
		delCache(identifier);
	}

	/**
	 * Every static helper needs the Cocos2dx activity to exist when it is called.
	 */
	private static Activity getActivity() {
		return Cocos2dxHelper.getActivity();
	}

	private static Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	/**
	 * Reports whether the user allows notifications for the whole app, not for one channel.
	 */
	public static boolean isNotificationAvailable() {
		return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
	}

	@SuppressLint("MissingPermission")
	public static void onReceiveNotificationAlarm(Bundle bundle) {
		Log.d(LOG_TAG, LOG_TAG + " onReceiveNotificationAlarm: " + bundle.toString());
		Context applicationContext = getApplicationContext();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);
		Intent intent = new Intent(applicationContext, getActivity().getClass());
		intent.putExtra("NOTIFY_PARAMS", bundle);
		String extra = bundle.getString("extra");
		Uri soundUri = null;
		JSONObject extraJson;
		// Invalid extra JSON is reported and then treated as absent, so the icon, badge and sound
		// defaults apply.
		if (extra != null && !extra.trim().isEmpty()) {
			try {
				extraJson = new JSONObject(extra);
			} catch (JSONException e) {
				BuglySDKService.postException(1, "JavaError", e.getMessage(), Log.getStackTraceString(e));
				e.printStackTrace();
				extraJson = null;
			}
		} else {
			extraJson = null;
		}
		String title = bundle.getString("title");
		String subtitle = bundle.getString("subtitle");
		String content = bundle.getString("content");
		int smallIcon = R.drawable.notification_icon;
		int badgeNumber;
		if (extraJson != null) {
			// Keys read from extra: icon as a drawable resource id, badge as the count, and sound
			// as a file path.
			smallIcon = extraJson.optInt("icon", smallIcon);
			badgeNumber = extraJson.optInt("badge", 0);
			if (extraJson.has("sound")) {
				soundUri = Uri.fromFile(new File(extraJson.optString("sound")));
			}
		} else {
			badgeNumber = 0;
		}
		// One request code serves all notifications, so the newest bundle replaces the extras of
		// any still shown.
		PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, NOTIFY_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder;
		// From Android O a channel is needed. Re-creating an existing channel id does not change
		// its sound, lights or vibration, so those settings take effect only the first time an id
		// is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			long[] vibrationPattern = {100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L};
			String channelId = "default_channel";
			int lightColor = Color.GREEN;
			JSONObject channelJson;
			String channelDescription;
			boolean enableLights;
			boolean enableVibration;
			int importance;
			String channelName;
			// Missing channel keys fall back to the same values as the branch without a channel
			// object: low importance, lights and vibration on, opaque green.
			if (extraJson != null && (channelJson = extraJson.optJSONObject("channel")) != null) {
				channelId = channelJson.optString("identifier", "default_channel");
				channelName = channelJson.optString("name", "notification");
				importance = channelJson.optInt("importance", NotificationManager.IMPORTANCE_LOW);
				channelDescription = channelJson.optString("description", "event notify");
				enableLights = channelJson.optBoolean("enable_lights", true);
				enableVibration = channelJson.optBoolean("enable_vibration", true);
				if (channelJson.has("light_color")) {
					// Two prefix characters are skipped and the rest is read as hex. Example:
					// "0xFF00FF00" becomes FF00FF00, which is opaque green as ARGB.
					lightColor = Integer.parseUnsignedInt(channelJson.optString("light_color").substring(2), 16);
				}
				if (channelJson.has("vibration_pattern")) {
					// Comma-separated milliseconds. Example: "0,300,200,300" gives
					// {0,300,200,300}. A token with spaces throws NumberFormatException out of
					// this method.
					vibrationPattern = Arrays.stream(channelJson.optString("vibration_pattern").split(","))
							.mapToLong(value -> Integer.parseInt(value)).toArray();
				}
			} else {
				channelName = "notification";
				channelDescription = "event notify";
				enableLights = true;
				lightColor = Color.GREEN;
				importance = NotificationManager.IMPORTANCE_LOW;
				enableVibration = true;
			}
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setDescription(channelDescription);
			channel.enableLights(enableLights);
			channel.setLightColor(lightColor);
			if (soundUri != null) {
				AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
				audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
				channel.setSound(soundUri, audioAttributes.build());
			}
			channel.enableVibration(enableVibration);
			channel.setVibrationPattern(vibrationPattern);
			notificationManager.createNotificationChannel(channel);
			// setShowWhen(false) hides the timestamp even though setWhen is given.
			builder = new Notification.Builder(applicationContext, channelId);
			builder.setAutoCancel(true).setContentIntent(contentIntent).setContentTitle(title).setContentText(content)
					.setOngoing(false).setSmallIcon(smallIcon).setNumber(badgeNumber).setShowWhen(false)
					.setWhen(System.currentTimeMillis());
			if (subtitle != null && !subtitle.trim().isEmpty()) {
				builder.setSubText(subtitle.trim());
			}
		} else {
			// Before O there is no channel, so the sound goes on the builder itself.
			builder = new Notification.Builder(applicationContext);
			builder.setAutoCancel(true).setContentIntent(contentIntent).setContentTitle(title).setContentText(content)
					.setOngoing(false).setSmallIcon(smallIcon).setNumber(badgeNumber).setWhen(System.currentTimeMillis());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				builder.setShowWhen(false);
			}
			if (subtitle != null && !subtitle.trim().isEmpty()) {
				builder.setSubText(subtitle.trim());
			}
			if (soundUri != null) {
				builder.setSound(soundUri);
			}
		}
		Notification notification = builder.build();
		String identifier = bundle.getString("identifier");
		if (notification != null) {
			// Posting under the identifier's hashCode makes a repeat firing replace the earlier
			// notification and lets delNotification cancel it.
			notificationManager.notify(identifier.hashCode(), notification);
		}
		// One-shot identifiers are forgotten once shown. Repeating ones stay recorded until
		// deleted.
		if (!bundle.getBoolean("trigger_repeats")) {
			delCache(identifier);
		}
	}

	/**
	 * instance must have been set by init before this is called.
	 */
	public static void requestAuthorization(final String callbackName) {
		// The script callback receives "true" or "false".
		instance.requestPermissions(PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.POST_NOTIFICATIONS}, (requestCode, permissions, grantResults) -> {
			Log.d(LOG_TAG, "requestAuthorization result: " + Arrays.toString(grantResults));
			// An empty grantResults, as from an interrupted request, counts as denied.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			new JavascriptCallback(instance.getContext(), callbackName).callWithString(String.valueOf(granted));
		});
	}

	/**
	 * A repeating alarm starts at triggerAtMillis and then recurs every day or every trigger_time
	 * seconds. Example: an interval of 3600 fires an hour from now and then about hourly.
	 */
	private static void setAlarmTimer(int requestCode, long triggerAtMillis, String action, Bundle bundle) {
		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		intent.setAction(action);
		if (bundle != null) {
			intent.putExtra("NOTIFY_PARAMS", bundle);
		}
		Context applicationContext = getApplicationContext();
		PendingIntent alarmIntent = PendingIntent.getBroadcast(applicationContext, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
		if (bundle.getBoolean("trigger_repeats")) {
			String triggerType = bundle.getString("trigger_type");
			long intervalMillis = 0;
			if (triggerType.equals("daily")) {
				intervalMillis = AlarmManager.INTERVAL_DAY;
			} else if (triggerType.equals("interval")) {
				intervalMillis = bundle.getInt("trigger_time") * 1000;
			}
			// From KitKat the repeating alarm is inexact, so the system may shift deliveries to
			// batch them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// RTC_WAKEUP: triggerAtMillis is wall-clock time and the device wakes to deliver.
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, alarmIntent);
			} else {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, alarmIntent);
			}
		} else {
			// A one-shot alarm. From KitKat, set is also inexact.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
		}
	}

	@Override
	public void init(Context context) {
		super.init(context);
		instance = this;
	}
}
