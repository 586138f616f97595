/*
 * Receives a scheduled broadcast whose extras carry the text, icons and activity class for a daily
 * reminder, and posts it as a notification. The extras include the date the schedule was last
 * refreshed, and that date decides whether the reminder is still due. If too much time has passed,
 * the reminder is skipped, and past ten days the pending alarm is cancelled. Tapping the
 * notification starts the given activity with a flag marking the launch.
 */
package com.cyreno.sfl.dailychallenge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;

public class DailyNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String timestamp = intent.getStringExtra("DailyNotificationTimestamp");
			String message = intent.getStringExtra("DailyNotificationMessage");
			String appName = intent.getStringExtra("DailyNotificationAppName");
			// Missing icon extras fall back to 0.
			int iconID = intent.getIntExtra("DailyNotificationIcon", 0);
			int iconLargeID = intent.getIntExtra("DailyNotificationIconLarge", 0);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> mainClass = (Class<? extends Activity>) intent.getSerializableExtra("DailyNotificationMainClass"); 
			
			// The timestamp was recorded when the notification was scheduled, so skip the notification
			// if that refresh is too old (except on day 10).
			DailyDate notificationsRefreshedDate = DailyDate.parseFromString(timestamp);
			
			// A missing or unparsable timestamp gives null, so the age check is skipped and the
			// notification is posted.
			if(notificationsRefreshedDate != null) { 
				int daysSinceRefresh = new DailyDate().getDaysSince(notificationsRefreshedDate);
				
				// Days 0-3 and exactly day 10 are posted, days 4-9 are skipped, and day 11 on is
				// skipped with the alarm cancelled.
				if(daysSinceRefresh > 3 && daysSinceRefresh != 10) {
					
					// If the last refresh is more than 10 days old, cancel any further scheduled notifications
					if(daysSinceRefresh > 10) {
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						// Cancels alarms whose PendingIntent matches the one DailyCalendar builds
						// for scheduling.
						alarmManager.cancel(DailyCalendar.getNotificationPendingIntent(context));
					}
					
					return;
				}
			}
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent launchIntent = new Intent(context, mainClass);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Lets the launched activity tell that it was opened from this notification.
			launchIntent.putExtra("DailyNotificationLaunched", true);
			PendingIntent pendingLaunchIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
			
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentTitle(appName);
			builder.setContentText(message);
			builder.setSmallIcon(iconID);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconLargeID));
			builder.setTicker(message);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(pendingLaunchIntent);
			builder.setAutoCancel(true);
			
			Notification notification;
			
			// Builder.build() exists from API 16; older versions use getNotification().
			if(Build.VERSION.SDK_INT >= 16) {
				notification = builder.build();
			} else {
				notification = builder.getNotification();
			}
			
			// DEFAULT_ALL adds the device's default sound, vibration and lights.
			notification.defaults = Notification.DEFAULT_ALL;
			// The fixed id 1 makes each new reminder replace the previous one.
			notificationManager.notify(1, notification);

		} catch (Throwable t) {
			Log.i("SFL", "Exception", t);
		}
	}
}
