package com.cyreno.sfl.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

// IMPORTANT NOTE: Make sure to include App Package Name if you want notification to work.

public class SFLNotificationBroadcastReceiver extends BroadcastReceiver
{
	public static final String APP_PACKAGE_NAME = "AppPackageName";

	public static final String NOTIFICATION_ID_KEY = "NotificationIDKey";
	public static final String CONTENT_TITLE_STRING_KEY = "ContentTitlesKey";
	public static final String CONTENT_TEXT_STRING_KEY = "ContentTextKey";
	public static final String SMALL_ICON_ID_KEY = "SmallIconKey";
	public static final String LARGE_ICON_ID_KEY = "LargeIconKey";

	final private static String TAG = "SFLNotificationReceiver";

	// Overriding the onReceive method which receives all the message sent by a broadcaster
	@Override
	public void onReceive(Context context, Intent intent)
	{
			// Extract data from the incoming intent
			String appPackageName = intent.getStringExtra(APP_PACKAGE_NAME);
			String contentTitle = intent.getStringExtra(CONTENT_TITLE_STRING_KEY);
			String contentText = intent.getStringExtra(CONTENT_TEXT_STRING_KEY);
			int smallIconID = intent.getIntExtra(SMALL_ICON_ID_KEY, 0);
			// -1 marks a missing ID; it is still used as the notify ID and passed back to the app.
			int NotificationID = intent.getIntExtra(NOTIFICATION_ID_KEY, -1);
			int largeIconID = intent.getIntExtra(LARGE_ICON_ID_KEY, 0);

			// Verify the required components have been provided, otherwise dont continue;
			// the large icon is optional.
			if(appPackageName == null || contentTitle == null || contentText == null || smallIconID <= 0)
			{
				Log.e(TAG, "Error: Missing a required component");
				return;
			}

			PackageManager packageManager = context.getPackageManager();
			// Returns null if the package has no launcher activity; then no notification is shown.
			Intent packageIntent = packageManager.getLaunchIntentForPackage(appPackageName);
			if(packageIntent != null)
			{
				packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The ID is put in the launch intent so the opened app can tell which notification
				// started it.
				packageIntent.putExtra(NOTIFICATION_ID_KEY, NotificationID);
				// The notification ID is the request code, so each notification has its own PendingIntent,
				// and an existing one for the same ID is updated with this intent's extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, NotificationID, packageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Notification.Builder builder = new Notification.Builder(context);
				builder.setContentTitle(contentTitle);
				builder.setContentText(contentText);
				builder.setSmallIcon(smallIconID);
				if(largeIconID > 0)
					builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconID));
				builder.setTicker(contentText);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentIntent(pendingIntent);
				builder.setAutoCancel(true);

				Notification notification;
				// build() arrived in Jelly Bean; older versions only have getNotification().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					notification = builder.build();
				} else {
					notification = builder.getNotification();
				}

				// Turns on the default sound, vibration and lights for this notification.
				notification.defaults = Notification.DEFAULT_ALL;

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(NotificationID, notification);
			}
	}
}
