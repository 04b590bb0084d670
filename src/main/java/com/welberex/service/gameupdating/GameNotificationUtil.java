/*
 * Posts a notification the user can tap, built from a custom layout, at most once for each apkId
 * and version within the process. A static map remembers the last version announced for each
 * apkId. showNotification checks that map, records the new version, and only then builds and posts
 * the notification with a random id. New games, updated games and new market versions are all
 * announced through this one method.
 */
package com.welberex.service.gameupdating;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.welberex.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Show notification to user if new game in database/
 */
public class GameNotificationUtil {
	
	public static final String VERSION_INFO = "version";
	
	/**
	 * Static, so it lives as long as the process and is shared by every caller. Nothing here
	 * persists it, so after a restart the same version can be announced again.
	 */
	private static Map<String, String> mNotifiedVersions = new HashMap<String, String>();

	/**
	 * Show notification about new game in database.
	 * 
	 * @param context
	 *            context
	 * @param title
	 *            game name
	 * @param intent
	 *            on click intent
	 * @param apkId
	 *            game apkId
	 * @param version
	 *            game version
	 */
	public static void showNotification(Context context, String title,
			Intent intent, String apkId, String version) {
		// Example: apkId "a" is announced at "1.0". A second call with "1.0" does nothing, while a
		// call with "1.1" posts a notification and stores "1.1". TextUtils.equals treats two nulls
		// as equal.
		if (!mNotifiedVersions.containsKey(apkId)
				|| !TextUtils.equals(mNotifiedVersions.get(apkId), version)) {
			// The random id is also the PendingIntent request code, so each notification gets its
			// own PendingIntent and keeps its own extras instead of matching an earlier one with
			// an equal intent.
			int notificationId = new Random().nextInt();
			mNotifiedVersions.put(apkId, version);
			String notificationString = context.getResources().getString(
					R.string.new_content_notification);
			String notificationText = context.getResources().getString(
					R.string.new_content_text);
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.new_content_notification_layout);
			contentView.setTextViewText(R.id.new_content_title, title);
			contentView.setTextViewText(R.id.new_content_text, notificationText);
			int icon = R.drawable.notification_icon;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon,
					notificationString, when);

			PendingIntent contentIntent = PendingIntent.getActivity(context,
					notificationId, intent, 0);

			notification.contentIntent = contentIntent;
			notification.contentView = contentView;
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notification.flags |= (Notification.FLAG_AUTO_CANCEL);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);
		}
	}

}
